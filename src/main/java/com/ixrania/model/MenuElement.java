package com.ixrania.model;

import java.io.Serializable;

/**
 * The menu entry a post was opened from. Post only holds it.
 */
public class MenuElement implements Serializable {

    private static final long serialVersionUID = 1L;
}
