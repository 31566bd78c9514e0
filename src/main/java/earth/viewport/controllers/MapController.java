package earth.viewport.controllers;

import earth.tool.DragAnim;
import earth.viewport.ViewPort;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Gère les événements liés à une carte : souris, clavier.
 * Déplacement de la carte par des évènements :
 *  -> Souris (Zoom à la molette, déplacement à la souris)
 *  -> Clavier (Déplacement à l'aide des flèches)
 * Supporte l'animation de la carte à la fin d'un déplacement
 */
public class MapController extends JComponent implements 
        ComponentListener, MouseWheelListener, MouseListener, MouseMotionListener, KeyListener {

    protected static final String BUNDLE = "fr/meteo/synopsis/client/synmap/Bundle";

    protected final MapControllerListener map;

    /**
     * Non-null only between projectionModificationBegin and projectionModificationEnd. Drag, wheel
     * zoom, resize and arrow keys all edit this one viewport.
     */
    private ViewPort  currentProjection  = null;
    protected boolean bZooming    = false;
    protected boolean bDragging   = false;
    protected boolean bResizing   = false;
    protected boolean bAllowDrag  = true;

    private int xSizeMem = 0;
    private int ySizeMem = 0;
    private Point2D dragMem = null;
    private long    dragWhen = 0;
    /**
     * Inertia after a drag or arrow key. onEnd is where a drag session actually closes, since
     * mouseReleased only starts the animation.
     */
    private DragAnim dragAnim  = new DragAnim(new DragAnim.DragAnimInterface(){
        @Override
        public void onMove(double dx, double dy) {
            moveProjection(dx, dy);
        }
        @Override
        public void onEnd() {
            bDragging = false;
            projectionModificationEnd();
        }
    });

    // Deux timers détectant la fin d'une série d'événements :
    // - timerWheel : fin du mouvement de la roulette (zoom)
    // - timerResize : fin du redimensionnement
    private static final int DELAY = 500;
    /**
     * Both timers are one-shot and restarted on every event, so they fire DELAY ms (500) after the
     * last event of a series.
     */
    private final Timer timerWheel;
    private final Timer timerResize;

    /**
     * @param map : objet carte
     */
    public MapController(final MapControllerListener map) {
        this.map = map;

        ActionListener actionWheel = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onStopWheel();
            }
        };
        timerWheel =  new Timer(DELAY, actionWheel);
        timerWheel.setRepeats(false);

        ActionListener actionResize = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onStopResize();
            }
        };
        timerResize = new Timer(DELAY, actionResize);
        timerResize.setRepeats(false);
    }


    /**
     * Déplace la projection
     * @param dx : déplacement en X
     * @param dy : déplacement en Y
     */
    private void moveProjection(double dx, double dy) {
        // Moves outside a modification session are ignored.
        if (currentProjection != null) {
            currentProjection.moveCenter(dx, dy);
            map.onViewPortModification(this, currentProjection);
        }
    }


    /**
     * Délègue le dessin à listenerPaint avec la projection courante de la carte
     * @param g le contexte graphique
     */
    @Override
    public void paintComponent(Graphics g) {
        // Paints from the listener's viewport, not from currentProjection.
        listenerPaint(g, map.getViewPort());
    }

    protected void listenerPaint(Graphics g, ViewPort p) { }


    // <editor-fold defaultstate="collapsed" desc="Listener souris">

    @Override
    public void mouseMoved(MouseEvent e) { }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (bAllowDrag) {
            // A drag with no session open is treated as a press. It starts a session only if the
            // event reports BUTTON1.
            if (!bDragging) {
                mousePressed(e);
            } else {
                // Velocity uses the previous point and time, so it must run before dragMem and
                // dragWhen are overwritten.
                dragAnim.updateVelocity(dragMem, e.getPoint(), dragWhen, e.getWhen());
                moveProjection(e.getX()-dragMem.getX(), e.getY()-dragMem.getY());

                dragMem     = e.getPoint();
                dragWhen    = e.getWhen();
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        e.getComponent().requestFocus();

        if ((e.getButton() == MouseEvent.BUTTON1)) {
            // Stops a running inertia animation so it does not keep moving the map under the new
            // drag.
            dragAnim.stop();
            bDragging   = true;
            projectionModificationBegin();
            dragMem     = e.getPoint();
            dragWhen    = e.getWhen();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // The session stays open until the animation calls onEnd.
        if (bDragging) {
            dragAnim.start(e.getWhen());
        }
    }

    /**
     * @param allowDrag : true si le drag est autorisé
     */
    public void setAllowDrag(boolean allowDrag) {
        bAllowDrag = allowDrag;
        // Disabling drag ends the session only if no zoom or resize is also in progress.
        if (!bAllowDrag) {
            this.bDragging = false;
            projectionModificationEnd();
        }
    }

    /**
     * Traite le cas de début de redimensionnement de la carte
     * @param w : nouvelle largeur
     * @param h : nouvelle hauteur
     */
    public void onStartResize(int w, int h) {
        // Set the flag before beginning so a concurrent end cannot close the session in between.
        bResizing = true;
        projectionModificationBegin();
        onResize(w,h);
    }

    /**
     * Traite le redimensionnement de la carte
     * @param w : nouvelle largeur
     * @param h : nouvelle hauteur
     */
    public void onResize(int w, int h) {
        // Requires an open session, i.e. a call after onStartResize; currentProjection is
        // dereferenced directly.
        currentProjection.setScreenDimension(w, h);
        // A zero move only pushes the resized viewport to the listener.
        moveProjection(0, 0);
    }

    /**
     * Traite le cas de fin du redimensionnement de la carte
     */
    public void onStopResize() {
        bResizing = false;
        projectionModificationEnd();
    }
    // </editor-fold>

    // <editor-fold desc="Fonction de zoom">

    /**
     * Traite le zoom (début du mouvement)
     * @param e
     */
    private void onStartWheel(MouseWheelEvent e) {
        bZooming = true;
        projectionModificationBegin();
        onWheel(e);
    }
    /**
     * Traite le zoom (mouvement)
     * @param e
     */
    private void onWheel(MouseWheelEvent e) {
        // Only the sign of the rotation counts: scroll up zooms by 1.2, scroll down by 1/1.2 ≈
        // 0.833. The zoom is centred on the cursor.
        currentProjection.zoom(e.getWheelRotation() < 0 ? 1.2 : 1/1.2, e.getPoint());
        map.onViewPortModification(this, currentProjection);
    }
    /**
     * Traite le zoom (mouvement fini)
     */
    private void onStopWheel() {
        bZooming = false;
        projectionModificationEnd();
    }
    // </editor-fold>

    // <editor-fold desc="Gestion des projections">
    private void projectionModificationBegin() {
        // Only the first gesture fetches a viewport; overlapping gestures share it.
        if (currentProjection == null) {
            currentProjection = map.onViewPortModificationBegin(this);
        }
    }
    private void projectionModificationEnd() {
        // Ends only once all three flags are false. For example, a wheel during a drag keeps the
        // session open until both have stopped.
        if (!bDragging && !bZooming && !bResizing) {
            map.onViewPortModificationEnd(this, currentProjection);
            currentProjection = null;
        }
    }
    // </editor-fold>

    @Override
    public void mouseClicked(MouseEvent me) { }
    @Override
    public void mouseEntered(MouseEvent me) { }
    @Override
    public void mouseExited(MouseEvent me) { }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // A stopped timer means this event starts a new wheel series.
        if (!timerWheel.isRunning()) {
            onStartWheel(e);
        } else {
            onWheel(e);
        }
        timerWheel.restart();
    }

    @Override
    public void componentResized(ComponentEvent e) {
        int w = e.getComponent().getWidth();
        int h = e.getComponent().getHeight();

        // Zero width (not laid out) and unchanged sizes are ignored.
        if (w>0 && (w!=xSizeMem || h!=ySizeMem)) {
            xSizeMem = w;
            ySizeMem = h;
            if (!timerResize.isRunning()) {
                onStartResize(w, h);
            } else {
                onResize(w, h);
            }
            timerResize.restart();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) { }

    @Override
    public void keyTyped(KeyEvent ke) { }

    @Override
    public void keyPressed(KeyEvent ke) {
        int key = ke.getKeyCode();
        // Arrow keys run an inertia animation at a fixed velocity of 3.5. UP moves the map content
        // down, as a downward drag would. The session ends in onEnd.
        if (key == KeyEvent.VK_UP) {
            projectionModificationBegin();
            bDragging = true;
            dragAnim.animWithVelocity(0, 3.5);
        }else if (key == KeyEvent.VK_DOWN) {
            projectionModificationBegin();
            bDragging = true;
            dragAnim.animWithVelocity(0, -3.5);
        }else if (key == KeyEvent.VK_LEFT) {
            projectionModificationBegin();
            bDragging = true;
            dragAnim.animWithVelocity(3.5, 0);
        }else if (key == KeyEvent.VK_RIGHT) {
            projectionModificationBegin();
            bDragging = true;
            dragAnim.animWithVelocity(-3.5, 0);
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) { }
    @Override
    public void componentShown(ComponentEvent e) { }
    @Override
    public void componentHidden(ComponentEvent e) { }
}
