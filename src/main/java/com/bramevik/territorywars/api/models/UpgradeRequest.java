/*
 * Request naming a game, a board cell and a numeric upgrade type.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class UpgradeRequest extends AbstractModel
{
    public long gameId;
    public int row;
    public int column;
    public int upgradeType;
}
