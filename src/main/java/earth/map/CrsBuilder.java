package earth.map;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;

/**
 * Builds proj4j coordinate reference systems from an EPSG code or a PROJ.4 definition.
 */
public class CrsBuilder {

	private static final CrsBuilder instance = new CrsBuilder();

	private final CRSFactory factory = new CRSFactory();

	private CrsBuilder() {
	}

	public static CrsBuilder getInstance() {
		return instance;
	}

	/**
	 * @param epsgCode code such as "EPSG:4326", which also becomes the name of the CRS
	 */
	public CoordinateReferenceSystem getFromEpsgCode(String epsgCode) {
		return factory.createFromName(epsgCode);
	}

	/**
	 * @param proj4 PROJ.4 definition such as "+proj=stere +lat_0=90"; proj4j names the CRS
	 */
	public CoordinateReferenceSystem getFromProj4(String proj4) {
		return factory.createFromParameters(null, proj4);
	}
}
