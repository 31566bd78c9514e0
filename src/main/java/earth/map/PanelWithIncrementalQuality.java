package earth.map;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class PanelWithIncrementalQuality<T> extends JPanel {

	/**
	 * One executor shared by every panel, so high-quality renders from all panels run one at a
	 * time, in the order they were submitted.
	 */
	private static final ListeningExecutorService service = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

	private T projectionOfHighQualityDisplay = null;

	protected BufferedImage tempPicture = null;
	protected BufferedImage hightQualityPicture = null;
	private ListenableFuture<BufferedImage> listenableFuture;

	protected abstract void drawFastDisplay(Graphics g, T state);

	protected abstract void drawHighQualityDisplay(Graphics g, T state);

	public void repaint(boolean fast) {
		repaint();
		// A fast repaint never starts a render. Otherwise a render starts only when there is no
		// finished picture or the state it was drawn for differs from the current one.
		if (!fast && (hightQualityPicture == null || projectionOfHighQualityDisplay == null || !projectionOfHighQualityDisplay.equals(getCurrentState()))) {
			startImageUpdate();
		}
	}

	protected abstract T getCurrentState();

	protected abstract T getCurrentStateClone();

	protected void markAsDirty() {
		hightQualityPicture = null;
	}

	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// The picture is only set after startImageUpdate has stored the projection, so a non-null
		// picture means the projection is non-null.
		if (hightQualityPicture != null && projectionOfHighQualityDisplay.equals(getCurrentState())) {
			g2.drawImage(hightQualityPicture, 0, 0, null);
		} else {
			drawFastDisplay(g, getCurrentState());
		}
	}

	private BufferedImage generateHighQualityDisplay(T state) {
		int w = getWidth();
		int h = getHeight();
		// A zero-sized panel cannot back an image, so no picture is produced.
		if(w<=0 || h<=0) {
			return null;
		}
		// A new buffer each time, so nothing of the previous picture stays in it.
		tempPicture = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = tempPicture.createGraphics();
		drawHighQualityDisplay(g2, state);
		g2.dispose();
		return tempPicture;
	}

	private void startImageUpdate() {
		int w = getWidth();
		int h = getHeight();
		if(w<=0 || h<=0 || getCurrentState()==null) {
			return;
		}
		// A clone is kept so that later changes to the live state still compare as different; the
		// picture is drawn for it.
		final T state = getCurrentStateClone();
		projectionOfHighQualityDisplay = state;
		// The fast display is drawn until the new picture arrives.
		hightQualityPicture = null;
		// Cancelling with interruption stops a render that was already running.
		if (listenableFuture != null)
			listenableFuture.cancel(true);
		final ListenableFuture<BufferedImage> future = service.submit(new Callable<BufferedImage>() {
			@Override
			public BufferedImage call() throws Exception {
				return generateHighQualityDisplay(state);
			}
		});
		listenableFuture = future;

		// The callback runs on the Swing thread, which reads and replaces these fields.
		Futures.addCallback(future, new FutureCallback<BufferedImage>() {
			@Override
			public void onSuccess(BufferedImage result) {
				// A null result means the panel had no area; the picture of a render that a newer
				// one replaced is dropped, and the fast display stays in place.
				if (result != null && future == listenableFuture) {
					hightQualityPicture = result;
					repaint();
				}
			}

			@Override
			public void onFailure(Throwable t) {
			}
		}, SwingUtilities::invokeLater);
	}
}
