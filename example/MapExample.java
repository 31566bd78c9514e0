import earth.map.SynMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A host of the library: a window holding a map.
 * Arguments: [projection] [wmsUrl], the projection being "3D_VIEWPORT", an EPSG code or a "+proj=" string.
 */
public class MapExample {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("earth-map");
			SynMap map = new SynMap();
			frame.add(map);
			frame.setSize(1000, 700);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setVisible(true);
			if (args.length > 0 && args[0].startsWith("+proj="))
				map.setViewPortProj4(args[0], SynMap.GEOZONE_WORLD);
			else if (args.length > 0)
				map.setViewPort(args[0], SynMap.GEOZONE_WORLD);
			if (args.length > 1)
				map.setWMSUrl(args[1]);
		});
	}
}
