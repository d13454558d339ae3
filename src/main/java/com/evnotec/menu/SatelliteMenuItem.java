package com.evnotec.menu;

/**
 * One item of a SatelliteMenu: the id reported on a click and the drawable it shows.
 */
public class SatelliteMenuItem {
    final int id;
    final int imgResourceId;

    public SatelliteMenuItem(int id, int imgResourceId) {
        this.id = id;
        this.imgResourceId = imgResourceId;
    }
}
