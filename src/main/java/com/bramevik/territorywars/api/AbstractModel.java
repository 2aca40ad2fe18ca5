package com.bramevik.territorywars.api;

/**
 * Base of every model and request; the API layer sends and reads them as JSON named by their
 * public fields.
 */
public abstract class AbstractModel {
}
