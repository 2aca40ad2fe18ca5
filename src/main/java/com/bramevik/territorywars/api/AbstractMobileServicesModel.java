package com.bramevik.territorywars.api;

/**
 * Base of the bodies sent to the mobile-services API by AuthenticatedMobileServicesTask.
 */
public abstract class AbstractMobileServicesModel {
}
