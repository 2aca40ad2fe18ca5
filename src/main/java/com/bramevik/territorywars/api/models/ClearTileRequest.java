/*
 * Request naming a game and one board cell by row and column.
 */
package com.bramevik.territorywars.api.models;

import com.bramevik.territorywars.api.AbstractModel;

public class ClearTileRequest extends AbstractModel {

    public long gameId;
    public int row;
    public int column;

}
