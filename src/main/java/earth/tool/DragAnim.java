package earth.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.Timer;

/**
 * Inertia after a drag: the map glides on from the drag speed and slows down to a stop. The
 * glide runs on a Swing timer, so the listener is called on the event thread.
 */
public class DragAnim {

    /**
     * Receives the moves of a glide and its end.
     */
    public interface DragAnimInterface {
        void onMove(double dx, double dy);
        void onEnd();
    }

    /** Timer period, in milliseconds. */
    private static final int DELAY = 20;
    /** Speed kept from one tick to the next. */
    private static final double FRICTION = 0.8d;
    /** Speed (pixels per millisecond) under which the glide stops. */
    private static final double MIN_VELOCITY = 0.01d;
    /** A pointer that rested longer than this (milliseconds) before the release gives no glide. */
    private static final long REST_DELAY = 100;

    private final DragAnimInterface listener;
    private final Timer timer;
    /** Speed in pixels per millisecond. */
    private double vx;
    private double vy;
    /** Time of the last drag move. */
    private long lastWhen;

    public DragAnim(DragAnimInterface listener) {
        this.listener = listener;
        timer = new Timer(DELAY, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                tick();
            }
        });
    }

    /**
     * Keeps the speed of the drag move from one point to the next (times in milliseconds).
     */
    public void updateVelocity(Point2D from, Point2D to, long whenFrom, long whenTo) {
        double dt = Math.max(1, whenTo - whenFrom);
        vx = (to.getX() - from.getX()) / dt;
        vy = (to.getY() - from.getY()) / dt;
        lastWhen = whenTo;
    }

    /**
     * Glides on from the drag speed, for a release at the given time. Ends at once when the
     * pointer rested before that time.
     */
    public void start(long when) {
        if (when - lastWhen > REST_DELAY) {
            animWithVelocity(0, 0);
        } else {
            animWithVelocity(vx, vy);
        }
    }

    /**
     * Glides from the given speed (pixels per millisecond). A glide already running is replaced,
     * so only the new one calls onEnd.
     */
    public void animWithVelocity(double vx, double vy) {
        timer.stop();
        this.vx = vx;
        this.vy = vy;
        if (isStopped()) {
            listener.onEnd();
        } else {
            timer.start();
        }
    }

    /**
     * Halts a glide without calling onEnd, and forgets the drag speed.
     */
    public void stop() {
        timer.stop();
        vx = 0;
        vy = 0;
    }

    private void tick() {
        listener.onMove(vx * DELAY, vy * DELAY);
        vx *= FRICTION;
        vy *= FRICTION;
        if (isStopped()) {
            timer.stop();
            listener.onEnd();
        }
    }

    private boolean isStopped() {
        return Math.hypot(vx, vy) < MIN_VELOCITY;
    }
}
