// Stand-in for the map SDK's Renderer: the common type of renderers read from a service.
package com.esri.core.renderer;

public abstract class Renderer {
}
