/*
 * Callbacks a controller uses to borrow the host's viewport, update it and hand it back during an
 * interaction, plus cursor, info and repaint hooks.
 */
package earth.viewport.controllers;

import earth.viewport.ViewPort;

import java.awt.Cursor;

public interface MapControllerListener {

    public ViewPort onViewPortModificationBegin(Object source);
    public void onViewPortModification(Object source, ViewPort bp);
    public void onViewPortModificationEnd(Object source, ViewPort bp);

    public void setViewPort(ViewPort p);
    public ViewPort getViewPort();

    public void setCursor(Cursor cursor);
    public void setInfo(String info);
    public void repaint();

}
