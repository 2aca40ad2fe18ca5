/*
 * Builds the shared drawing kit for the hex board: two paths centred on the origin, four tile-type
 * icon bitmaps decoded from app resources, and a set of preconfigured Paint objects for fills,
 * strokes, highlights and text. TwTile reads these package-private fields directly, translating
 * the canvas to a tile centre before drawing tilePath. toColor maps a player index to one of the
 * four pFill colours so that the player held in playerIndex is drawn with the first colour. Some
 * paints copy size or colour from paints built earlier, so the order of construction matters.
 */
package com.bramevik.territorywars.game;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Build;

import com.bramevik.territorywars.lib.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TwResources {

    /**
     * Distance from a hex centre to each pointed vertex, in canvas units before any scaling; the
     * width across the flat sides is TILE_RADIUS·√3, about 51.96.
     */
    public static final float TILE_RADIUS = 30;

    float densityScale = 1;

    /**
     * Player index that toColor maps to colour 1; starts at 0.
     */
    int playerIndex = 0;

    Path tilePath;
    Path movePath;
    Bitmap ttCapital;
    Bitmap ttAttack;
    Bitmap ttDefence;
    Bitmap ttGrowth;
    /**
     * Owner fill colours, indexed by toColor(player) minus one, so colour numbers 1–4 land in
     * slots 0–3.
     */
    Paint [] pFill = new Paint[4];
    Paint backgroundPaint;
    Paint fogPaint;
    Paint tileStroke;
    Paint hiliteFill;
    Paint tileFill;
    Paint tileBgFill;
    Paint outFill;
    Paint currentPlayerFill;
    Paint currentPlayerStroke;
    Paint selectedTileStroke;
    Paint attackTileStroke;
    Paint textPaint;
    Paint rightTextPaint;
    Paint softTextPaint;
    Paint lightTextPaint;
    Paint backgroundStroke;
    Paint ttPaint;
    Paint moveFill;
    Paint moveRepeatStroke;
    Paint moveStroke;
    Paint moveAttackStroke;


    public TwResources(float densityScale, Resources resources) {
        this.densityScale = densityScale;

        float r = TILE_RADIUS;
        // Width across the flat sides of a pointy-top hexagon: 30·√3 ≈ 51.96.
        float w = (float)(r * Math.sqrt(3));

        if (tilePath == null) {
            tilePath = new Path();
            // Pointy-top hexagon around the origin with vertices at (0, ±30) and (±25.98, ±15).
            // After returning to the start the path retraces the first edge, so a stroke gets a
            // join at the bottom vertex rather than two end caps.
            tilePath.moveTo(0, r);
            tilePath.lineTo(w / 2, r / 2);
            tilePath.lineTo(w / 2, -r / 2);
            tilePath.lineTo(0, -r);
            tilePath.lineTo(-w / 2, -r / 2);
            tilePath.lineTo(-w / 2, r / 2);
            tilePath.lineTo(0, r);
            tilePath.lineTo(w / 2, r / 2);
        }

        if (movePath == null) {
            movePath = new Path();
            // Down-pointing arrow: a shaft about 26 wide (±w/4) from y = -18 to 0, flaring to
            // ±w/2.5 (≈20.8) at y = 0 and meeting at the tip (0, 25). The last segment retraces
            // the first edge so the stroked outline joins.
            movePath.moveTo(w/4, -18);
            movePath.lineTo(-w/4, -18);
            movePath.lineTo(-w/4,0);
            movePath.lineTo(-w/2.5f,0);
            movePath.lineTo(0,25);
            movePath.lineTo(w/2.5f,0);
            movePath.lineTo(w/4,0);
            movePath.lineTo(w/4,-18);
            movePath.lineTo(-w/4,-18);
        }

        // Icons for the non-regular tile types; they are drawn recoloured through ttPaint.
        ttCapital = BitmapFactory.decodeResource(resources, R.drawable.tt_capital);
        ttAttack = BitmapFactory.decodeResource(resources, R.drawable.tt_attack);
        ttDefence = BitmapFactory.decodeResource(resources, R.drawable.tt_defence);
        ttGrowth = BitmapFactory.decodeResource(resources, R.drawable.tt_growth);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Style.FILL);
        // backgroundStroke later copies this resolved colour.
        backgroundPaint.setColor(resources.getColor(R.color.gameBackgroundStart));

        fogPaint = new Paint();
        fogPaint.setStyle(Style.FILL);
        fogPaint.setColor(0xff333333);

        tileStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        tileStroke.setStyle(Style.STROKE);
        tileStroke.setColor(0xff444444);
        tileStroke.setStrokeWidth(2);

        hiliteFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        hiliteFill.setStyle(Style.FILL);
        hiliteFill.setColor(0x66FFFFFF);

        tileFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        tileFill.setStyle(Style.FILL);
        tileFill.setColor(0xffcccccc);

        tileBgFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        tileBgFill.setStyle(Style.FILL);
        tileBgFill.setColor(0x11ffffff);

        outFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        outFill.setStyle(Style.FILL);
        outFill.setColor(Color.parseColor("#999999"));

        pFill[0] = new Paint(Paint.ANTI_ALIAS_FLAG);
        pFill[0].setStyle(Style.FILL);
        pFill[0].setColor(0xff80c465);

        pFill[1] = new Paint(Paint.ANTI_ALIAS_FLAG);
        pFill[1].setStyle(Style.FILL);
        pFill[1].setColor(0xff78b4e6);

        pFill[2] = new Paint(Paint.ANTI_ALIAS_FLAG);
        pFill[2].setStyle(Style.FILL);
        pFill[2].setColor(0xffcc7711);

        pFill[3] = new Paint(Paint.ANTI_ALIAS_FLAG);
        pFill[3].setStyle(Style.FILL);
        pFill[3].setColor(0xffaa55bb);

        currentPlayerFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPlayerFill.setStyle(Style.FILL);
        currentPlayerFill.setColor(0x44ffffff);

        currentPlayerStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPlayerStroke.setStyle(Style.STROKE);
        currentPlayerStroke.setColor(Color.rgb(255, 255, 255));
        currentPlayerStroke.setStrokeWidth(6);
        // Horizontal gradient from 60% white (0x99) at x = 0 to fully transparent at x = 300.
        // CLAMP holds the end colours outside that range.
        Shader shader = new LinearGradient(0, 0, 300, 0, 0x99ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
        currentPlayerStroke.setShader(shader);

        selectedTileStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedTileStroke.setStyle(Style.STROKE);
        selectedTileStroke.setColor(Color.rgb(120, 220, 120));
        selectedTileStroke.setStrokeWidth(4);

        attackTileStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        attackTileStroke.setStyle(Style.STROKE);
        attackTileStroke.setColor(Color.rgb(220, 220, 120));
        attackTileStroke.setStrokeWidth(4);

        // On API levels above 11, these four overlay paints add their colour to the pixels
        // beneath, which brightens them instead of alpha-blending. On older levels they keep the
        // default source-over blending.
        if (Build.VERSION.SDK_INT > 11) {
            currentPlayerFill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            currentPlayerStroke.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            selectedTileStroke.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            attackTileStroke.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Style.FILL);
        textPaint.setColor(0xff000000);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Base text size. softTextPaint, lightTextPaint and backgroundStroke copy it, so it must
        // be set before they are built.
        textPaint.setTextSize(20);

        rightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightTextPaint.setStyle(Style.FILL);
        rightTextPaint.setColor(0xff000000);
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);
        rightTextPaint.setTextSize(20);

        softTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        softTextPaint.setStyle(Style.FILL);
        softTextPaint.setColor(0x66000000);
        softTextPaint.setTextAlign(Paint.Align.LEFT);
        softTextPaint.setTextSize(textPaint.getTextSize());

        lightTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightTextPaint.setStyle(Style.FILL);
        lightTextPaint.setColor(0xffffffff);
        lightTextPaint.setTextAlign(Paint.Align.LEFT);
        lightTextPaint.setTextSize(textPaint.getTextSize());

        backgroundStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundStroke.setStyle(Style.STROKE);
        // Copies backgroundPaint's colour, so it must be created after backgroundPaint.
        backgroundStroke.setColor(backgroundPaint.getColor());
        backgroundStroke.setTextAlign(Paint.Align.LEFT);
        backgroundStroke.setTextSize(textPaint.getTextSize());
        backgroundStroke.setStrokeWidth(4);

        ttPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ttPaint.setStyle(Style.FILL);
        ttPaint.setColor(0xff000000);
        // Multiplying RGB by zero and then adding 0x000001 makes every icon pixel almost black
        // while keeping its alpha. The coloured bitmaps therefore draw as dark silhouettes.
        ttPaint.setColorFilter(new LightingColorFilter(0xff000000, 0x000001));

        moveFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        moveFill.setStyle(Style.FILL);
        moveFill.setColor(0xffffffff);

        moveRepeatStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        moveRepeatStroke.setStyle(Style.STROKE);
        // The three move strokes share a width of 3 and differ only in colour: blue, green and
        // red.
        moveRepeatStroke.setColor(Color.rgb(0, 110, 220));
        moveRepeatStroke.setStrokeWidth(3);

        moveStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        moveStroke.setStyle(Style.STROKE);
        moveStroke.setColor(Color.rgb(0, 160, 0));
        moveStroke.setStrokeWidth(3);

        moveAttackStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        moveAttackStroke.setStyle(Style.STROKE);
        moveAttackStroke.setColor(Color.rgb(220, 0, 0));
        moveAttackStroke.setStrokeWidth(3);
    }

    // Swaps the local player's colour with player 1's, so the local player always gets the first colour
    public int toColor(int playerIndex) {
        // Results are 1-based colour numbers. Example with playerIndex 3: toColor(3) returns 1,
        // toColor(1) returns 3, and toColor(2) and toColor(4) return themselves.
        if (playerIndex == this.playerIndex) {
            return 1;
        }
        if (playerIndex == 1) {
            return this.playerIndex;
        }
        return playerIndex;
    }
}
