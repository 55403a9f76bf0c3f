/*
 * Decodes the JSON returned for a KML document into a KmlResponse by walking the token stream once
 * with a Jackson parser. parse reads the top-level object field by field and fills lists of
 * feature infos, folders, ground overlays and network links, the look-at extent with its spatial
 * reference, and the KML version. The featureCollection value goes to parseFeatureCollection,
 * which calls parseLayer for each layer entry. Each layer builds an ArcGISFeatureLayer and records
 * its graphics in featureLayers, keyed by geometry type. Ground overlays, network links and newly
 * created feature layers are also pushed to the caller's listener as they are decoded, before
 * parse returns.
 */
package com.esri.core.internal.kml;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.KMLFolder;
import com.esri.core.internal.value.KMLGroundOverlay;
import com.esri.core.internal.value.KMLNetworkLink;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Each list field stays null when its JSON field is absent or is not an array, so callers must
 * check for null rather than for an empty list.
 */
public class KmlResponse {
	SpatialReference spatialReference;
	Envelope lookAtExtent;
	List featureInfos = null;
	List folders = null;
	List networkLinks = null;
	List groundOverlays = null;
	String kmlVersion = null;
	/**
	 * Maps a Geometry.Type to a map from each graphic's integer id attribute to the value returned
	 * by addGraphic. It is created eagerly, so it is empty rather than null when no
	 * featureCollection is present.
	 */
	Map featureLayers = new HashMap();

	KmlResponse() {

	}

	public List getFeatureInfos() {
		return featureInfos;
	}

	public Map getFeatureLayers() {
		return featureLayers;
	}

	public List getFolders() {
		return folders;
	}

	public Envelope getLookAtExtent() {
		return lookAtExtent;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Returns null when JsonUtil.isObjectStart rejects the parser's position. The listener is
	 * called without a null check for each ground overlay and network link, so it must be non-null
	 * whenever those arrays can appear.
	 */
	public static KmlResponse parse(JsonParser parser, CallbackListener listener)
			throws Exception {
		KmlResponse response = null;
		if (JsonUtil.isObjectStart(parser)) {
			response = new KmlResponse();
			String fieldName = null;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				fieldName = parser.getCurrentName();
				// Advance from the field name to its value, so each branch starts on the value's
				// first token and skipChildren consumes exactly that value.
				parser.nextToken();
				if ("featureCollection".equals(fieldName)) {
					parseFeatureCollection(parser, response.featureLayers,
							listener);
				} else if ("featureInfos".equals(fieldName)) {
					// A non-array value is skipped whole, which leaves featureInfos null.
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						response.featureInfos = new ArrayList();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							KMLFeatureInfo featureInfo = KMLFeatureInfo
									.fromJson(parser);
							response.featureInfos.add(featureInfo);
						}
					} else {
						parser.skipChildren();
					}
				} else if ("folders".equals(fieldName)) {
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						response.folders = new ArrayList();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							KMLFolder folder = KMLFolder
									.fromJson(parser);
							response.folders.add(folder);
						}
					} else {
						parser.skipChildren();
					}
				} else if ("groundOverlays".equals(fieldName)) {
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						response.groundOverlays = new ArrayList();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							KMLGroundOverlay overlay = KMLGroundOverlay
									.fromJson(parser);
							response.groundOverlays.add(overlay);
							// Each overlay is reported as soon as it is decoded, while the rest of
							// the document is still unread.
							listener.onCallback(overlay);
						}
					} else {
						parser.skipChildren();
					}
				} else if ("screenOverlays".equals(fieldName)) {
					// Screen overlays are ignored
					parser.skipChildren();
				} else if ("networkLinks".equals(fieldName)) {
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						response.networkLinks = new ArrayList();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							KMLNetworkLink networkLinkInfo = KMLNetworkLink
									.fromJson(parser);
							response.networkLinks.add(networkLinkInfo);
							listener.onCallback(networkLinkInfo);
						}
					} else {
						parser.skipChildren();
					}
				} else if ("lookAtExtent".equals(fieldName)) {
					if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
						// NaN defaults carry any missing bound into the Envelope; for example, an
						// object with only xmin and xmax gives an envelope whose y bounds are NaN.
						double minX = Double.NaN;
						double minY = Double.NaN;
						double maxX = Double.NaN;
						double maxY = Double.NaN;
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							fieldName = parser.getCurrentName();
							parser.nextToken();
							if ("spatialReference".equals(fieldName)) {
								// The extent's spatial reference also becomes the spatial
								// reference of the whole response.
								response.spatialReference = SpatialReference
										.fromJson(parser);
							} else if ("xmax".equals(fieldName)) {
								maxX = parser.getDoubleValue();
							} else if ("xmin".equals(fieldName)) {
								minX = parser.getDoubleValue();
							} else if ("ymax".equals(fieldName)) {
								maxY = parser.getDoubleValue();
							} else if ("ymin".equals(fieldName)) {
								minY = parser.getDoubleValue();
							} else {
								parser.skipChildren();
							}
						}
						// The envelope is built only after the extent object closes, so its fields
						// may arrive in any order.
						response.lookAtExtent = new Envelope(minX, minY, maxX,
								maxY);
					} else {
						parser.skipChildren();
					}
				} else if ("kmlVersion".equals(fieldName)) {
					response.kmlVersion = parser.getText();
				} else {
					parser.skipChildren();
				}
			}
		}
		return response;
	}

	/**
	 * Field order matters here. layerDefinition must come before featureSet to reach the
	 * ArcGISFeatureLayer constructor, and popupInfo is applied only if an earlier featureSet
	 * already created the layer. If a featureSet has no non-null graphics, it creates no layer and
	 * stores null for its geometry type.
	 */
	private static void parseLayer(JsonParser parser,
			Map geometryFeatureMap,
			CallbackListener listener) throws IOException {
		if (parser == null || parser.getCurrentToken() != JsonToken.START_OBJECT) {
			return;
		}

		String fieldName = null;
		Map idGraphicMap = null;
		String layerDefinition = null;
		ArcGISFeatureLayer validFeatureLayer = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			fieldName = parser.getCurrentName();
			parser.nextToken();
			if ("popupInfo".equals(fieldName)) {
				PopupInfo popupInfo = PopupInfo.fromJson(parser);
				ArcGISPopupInfo arcgisPopupInfo = new ArcGISPopupInfo(popupInfo);
				arcgisPopupInfo.setWebMapFeatureCollection(true);
				Map popupInfos = new HashMap();
				// The single popup info is registered under key 0.
				popupInfos.put(0, arcgisPopupInfo);
				if(validFeatureLayer != null)
					validFeatureLayer.setPopupInfos(popupInfos);
			} else if ("featureSet".equals(fieldName)) {
				if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
					Geometry.Type geometryType = null;
					while (parser.nextToken() != JsonToken.END_OBJECT) {
						fieldName = parser.getCurrentName();
						parser.nextToken();
						if ("features".equals(fieldName)) {
							if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
								Graphic graphic;
								while (parser.nextToken() != JsonToken.END_ARRAY) {
									graphic = Graphic.fromJson(parser);
									if (graphic != null) {
										if (validFeatureLayer == null) {
											// The layer is created on the first graphic, reported
											// to the listener once, and reused for the rest of
											// this layer's graphics.
											validFeatureLayer = new ArcGISFeatureLayer(
													layerDefinition, null, null,
													null, true);
											idGraphicMap = new HashMap();
											if (listener != null) {
												listener
														.onCallback(validFeatureLayer);
											}
										}
										// The cast requires the id attribute to be an Integer or
										// null; a repeated id overwrites the earlier entry in
										// idGraphicMap.
										Integer id = (Integer) graphic
												.getAttributeValue("id");
										idGraphicMap.put(id,
												validFeatureLayer
														.addGraphic(graphic));
									}
								}
							}
						} else if ("geometryType".equals(fieldName)) {
							geometryType = JsonUtil
									.toGeometryType(parser.getText());
						} else {
							parser.skipChildren();
						}
					}
					// The entry is stored after the featureSet closes, so geometryType may come
					// before or after features. A later layer with the same geometry type replaces
					// this entry.
					geometryFeatureMap.put(geometryType, idGraphicMap);
				}
			} else if ("layerDefinition".equals(fieldName)) {
				// readTree consumes the whole layerDefinition value, and toString serializes it
				// back to a JSON string for the feature layer constructor.
				ObjectMapper mapper = new ObjectMapper();
				layerDefinition = mapper.readTree(parser).toString();
			} else {
				parser.skipChildren();
			}
		}
	}

	/**
	 * Hands each element of the layers array to parseLayer, which consumes an object element
	 * through its END_OBJECT, so the next nextToken lands on the following element. Other fields
	 * of the collection are skipped.
	 */
	private static void parseFeatureCollection(JsonParser parser,
			Map featureLayerMap, CallbackListener listener)
			throws IOException {
		if (JsonUtil.isObjectStart(parser)) {
			String fieldName = null;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				fieldName = parser.getCurrentName();
				parser.nextToken();
				if ("layers".equals(fieldName)) {
					if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							parseLayer(parser, featureLayerMap,
									listener);
						}
					} else {
						parser.skipChildren();
					}
				} else {
					parser.skipChildren();
				}
			}
		}
	}
}
