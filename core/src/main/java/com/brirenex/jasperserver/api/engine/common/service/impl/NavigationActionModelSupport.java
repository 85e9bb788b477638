package com.brirenex.jasperserver.api.engine.common.service.impl;

/**
 * Web-tier helper the menus ask what the logged-in user may see.
 */
public class NavigationActionModelSupport {
}
