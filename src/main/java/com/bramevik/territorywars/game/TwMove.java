/*
 * Holds one pending move, drawn as an arrow at the midpoint between two tiles. The arrow is
 * rotated by the column and row offset and labelled with its troop count, or ∞ for an all-troops
 * move. GameView builds these in regenerateMoves and reads the source, destination and
 * intendedTroops back when a tile is selected.
 */
package com.bramevik.territorywars.game;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.bramevik.territorywars.models.Move;

public class TwMove {
	// ---- Public variables ----

	public Vector2 center;
	public float rotation;

	public int troops;
	public int srcColumn;
	public int srcRow;
	public int dstColumn;
	public int dstRow;

	/**
	 * The move's requested count, -1 meaning all; troops holds the count GameView resolved when
	 * building the arrow.
	 */
	public int intendedTroops;

	boolean isAttack;
	boolean isRepeating;

	// ---- Constructors ----

	public TwMove(Vector2 center, Move move, int troops, boolean isAttack) {
		this.center = center;
		this.troops = troops;
		this.isAttack = isAttack;

		srcColumn = move.srcColumn;
		srcRow = move.srcRow;
		dstColumn = move.dstColumn;
		dstRow = move.dstRow;

		isRepeating = move.isRepeating;
		intendedTroops = move.troops;

		// The six neighbour offsets map to angles 60 degrees apart, and any other offset leaves
		// rotation at 0. Example: column +1, row +1 gives -30.
		switch(dstColumn - srcColumn) {
			case -1: {
				switch(dstRow - srcRow) {
					case -1: {
						rotation = 150f;
						break;
					}

					case 0: {
						rotation = 90f;
						break;
					}
				}

				break;
			}

			case 0: {
				switch(dstRow - srcRow) {
					case -1: {
						rotation = -150f;
						break;
					}

					case 1: {
						rotation = 30f;
						break;
					}
				}

				break;
			}

			case 1: {
				switch(dstRow - srcRow) {
					case 0: {
						rotation = -90f;
						break;
					}

					case 1: {
						rotation = -30f;
						break;
					}
				}

				break;
			}
		}
	}

	// ---- Public methods ----

	public void render(Canvas c, TwResources resources) {
		c.save();
		c.translate(center.x, center.y);
		c.scale(0.55f, 0.55f);

		c.save();
		c.rotate(rotation);

		c.drawPath(resources.movePath, resources.moveFill);
		Paint paint;

		// An attack stroke takes precedence over a repeat stroke.
		if(isAttack) {
			paint = resources.moveAttackStroke;
		}
		else {
			if(isRepeating) {
				paint = resources.moveRepeatStroke;
			}
			else {
				paint = resources.moveStroke;
			}
		}

		c.drawPath(resources.movePath, paint);
		c.restore();

		// A requested count of -1 shows ∞; otherwise the label shows the resolved troops.
		if(intendedTroops == -1) {
			c.drawText("\u221e", 0.0f, resources.textPaint.getTextSize() / 3,
					resources.textPaint);
		}
		else {
			c.drawText(Integer.toString(troops), 0.0f, resources.textPaint.getTextSize() / 3,
					resources.textPaint);
		}

		c.restore();
	}
}
