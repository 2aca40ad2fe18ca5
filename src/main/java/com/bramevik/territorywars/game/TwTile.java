/*
 * Represents one hexagonal board cell built from a GameTile model and draws it onto a Canvas using
 * the shared TwResources. Row and column are axial hex coordinates. getCenter turns them into a
 * canvas centre where each row shifts half a tile left, so the six neighbours are (row±1, column),
 * (row, column±1), (row+1, column+1) and (row-1, column-1). This is the same set that isNeighbour
 * tests and renderFog covers. Each draw method saves the canvas, translates to the cell centre so
 * the origin-centred tilePath lines up, and restores before returning.
 */
package com.bramevik.territorywars.game;

import android.graphics.Canvas;
import android.graphics.Canvas.EdgeType;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bramevik.territorywars.models.GameTile;

public class TwTile {
	
	/**
	 * The constructor picks a type by ordinal, so this order must match GameTile's integer codes:
	 * 0 Regular through 4 Attack.
	 */
	public enum TileType {
		Regular,
		Capital,
		Growth,
		Defence,
		Attack,
	}

    /**
     * Row spacing is 1.5 × TILE_RADIUS (45 for 30), so rows of pointy-top hexes interlock.
     */
    static final float tileYDelta = 45;
    /**
     * Column spacing equals the hex width across flat sides, about 51.96.
     */
    static final float tileXDelta = (float)(TwResources.TILE_RADIUS * Math.sqrt(3));

    public Vector2 center = new Vector2();
    public int player;
    public int row, column;
    public TileType type;
    public int troops;
    public int originalTroops;
    
    public TwTile(GameTile tile) {
        column = tile.column;
        row = tile.row;
        originalTroops = troops = tile.troops;
        player = tile.ownedByPlayerIndex;
        // A code outside 0–4 throws ArrayIndexOutOfBoundsException.
        type = TileType.values()[tile.tileType];
        center = getCenter(tile.row, tile.column);
    }

    public void render(Canvas c, TwResources resources, TwTile activeTile) {
        c.save();
        c.translate(center.x, center.y);
        // Drawing at 95% size leaves a thin gap between neighbouring tiles.
        c.scale(0.95f, 0.95f);

        // Skips all drawing when the tile lies wholly outside the clip. Both branches restore the
        // save made above.
        if (!c.quickReject(resources.tilePath, EdgeType.AA)) {

            // Player 0 marks an unowned tile, which gets the neutral grey fill.
            if (player != 0 ) {
                c.drawPath(resources.tilePath, resources.pFill[resources.toColor(player)-1]);
            } else {
                c.drawPath(resources.tilePath, resources.tileFill);
            }

            // The active tile and its six neighbours receive a translucent white overlay.
            if (activeTile != null && (activeTile == this || isNeighbour(activeTile))) {
                c.drawPath(resources.tilePath, resources.hiliteFill);
            }

            c.save();

            // Regular tiles keep the label centred. Capitals push it down 7.5 to leave room for
            // the icon above; the other special types push it up 7.5 to leave room for the icon
            // below.
            switch (type) {
                case Capital: c.translate(0, TwResources.TILE_RADIUS / 4);
                    break;
                case Growth:
                case Defence:
                case Attack:
                    c.translate(0, -TwResources.TILE_RADIUS / 4);
            }

            // A changed count shows as "troops/original". The current count is right-aligned,
            // ending 2 units left of centre, at 70% size. The original follows left-aligned, 3
            // scaled units further right, at 49% size (0.7 × 0.7), in the faded paint.
            if (troops != originalTroops) {
                  c.translate(-2, 0);
                  c.scale(0.7f, 0.7f);
                  // A baseline of textSize/3 (about 6.7 for size 20) roughly centres the digits
                  // vertically.
                  c.drawText(Integer.toString(troops), 0, resources.rightTextPaint.getTextSize()/3, resources.rightTextPaint);
                  c.translate(3, 0);
                  c.scale(0.7f, 0.7f);
                  c.drawText("/"+originalTroops, 0, resources.textPaint.getTextSize()/3, resources.softTextPaint);
            } else {
                  c.drawText(Integer.toString(troops), 0, resources.textPaint.getTextSize()/3, resources.textPaint);
            }

            c.restore();

            // Icon box 15 units wide spanning y = 2 to 17, just below centre. Capitals move it up
            // 23, to y = -21 to -6. Regular tiles draw no icon.
            RectF dst = new RectF(-TwResources.TILE_RADIUS/4, TwResources.TILE_RADIUS/15, TwResources.TILE_RADIUS/4, 17);

            switch (type) {
                case Capital:
                    dst.top -= 23;
                    dst.bottom -= 23;
                    c.drawBitmap(resources.ttCapital, null, dst, resources.ttPaint);
                    break;
                case Growth:
                    c.drawBitmap(resources.ttGrowth, null, dst, resources.ttPaint);
                    break;
                case Defence:
                    c.drawBitmap(resources.ttDefence, null, dst, resources.ttPaint);
                    break;
                case Attack:
                    c.drawBitmap(resources.ttAttack, null, dst, resources.ttPaint);
                    break;
            }
            
            c.restore();
        } else {
            c.restore();
        }
    }
    
    public void renderBg(Canvas c, TwResources resources) {
        c.save();
        c.translate(center.x, center.y);
        c.scale(0.95f, 0.95f);

        if (!c.quickReject(resources.tilePath, EdgeType.AA)) {
            // Fills with about 7% white (0x11) at the same 95% size as render.
            c.drawPath(resources.tilePath, resources.tileBgFill);
        }
        c.restore();
    }
    
    
    /**
     * Paints the background colour over this cell and its six neighbours at full size, without the
     * 95% scale, so the gaps between those cells are covered too.
     */
    public void renderFog(Canvas c, TwResources resources) {

        Vector2 center = this.center;
        renderBlack(c, resources, center);

        center = getCenter(row+1, column);
        renderBlack(c, resources, center);

        center = getCenter(row+1, column+1);
        renderBlack(c, resources, center);

        center = getCenter(row, column+1);
        renderBlack(c, resources, center);

        center = getCenter(row-1, column);
        renderBlack(c, resources, center);

        center = getCenter(row-1, column-1);
        renderBlack(c, resources, center);

        center = getCenter(row, column-1);
        renderBlack(c, resources, center);
    }
    
    /**
     * Outlines the tile at full size, without the 95% scale or the clip check, so the stroke sits
     * over the gap around the filled tile.
     */
    public void renderStroke(Canvas c, TwResources resources, Paint stroke) {
        c.save();
        c.translate(center.x, center.y);
        c.drawPath(resources.tilePath, stroke);
        c.restore();
    }

    private Vector2 getCenter(final int row, final int column) {
        Vector2 center = new Vector2();
        // Examples: row 0, column 0 gives (25.98, 30); row 1, column 1 gives (51.96, 75), half a
        // tile right and one row down; row 1, column 0 gives (0, 75).
        center.x = (column + 0.5f) * tileXDelta - (row * tileXDelta) / 2.0f;
        center.y = TwResources.TILE_RADIUS + row * tileYDelta;
        return center;
    }

    private void renderBlack(Canvas c, TwResources resources, Vector2 center) {
        c.save();
        c.translate(center.x, center.y);

        if (!c.quickReject(resources.tilePath, EdgeType.AA)) {
            c.drawPath(resources.tilePath, resources.backgroundPaint);
        }
        c.restore();
    }

    boolean isNeighbour(final TwTile tile) {
        // A tile is never its own neighbour. (row+1, column-1) is 1.5 tiles away horizontally, so
        // it does not count.
        return (tile.column == column && (tile.row == row + 1 || tile.row == row - 1))
                || (tile.row == row && (tile.column == column + 1 || tile.column == column - 1))
                || (tile.row == row + 1 && (tile.column == column + 1))
                || (tile.row == row - 1 && (tile.column == column - 1));
    }
}
