// Stand-in for the map SDK's Symbol: the common type of every symbol.
package com.esri.core.symbol;

public interface Symbol {
}
