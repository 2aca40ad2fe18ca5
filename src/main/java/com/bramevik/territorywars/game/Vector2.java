package com.bramevik.territorywars.game;

/**
 * A point or offset on the board; the operations return new vectors.
 */
public class Vector2 {
    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2 add(Vector2 v) {
        return new Vector2(x + v.x, y + v.y);
    }

    public Vector2 subtract(Vector2 v) {
        return new Vector2(x - v.x, y - v.y);
    }

    public Vector2 scale(float factor) {
        return new Vector2(x * factor, y * factor);
    }

    /**
     * The squared length, which saves a square root where lengths are only compared.
     */
    public float getLength2() {
        return x * x + y * y;
    }
}
