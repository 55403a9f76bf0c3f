// Stand-in for the map SDK's CallbackListener: receives objects as a task produces them.
package com.esri.core.map;

public interface CallbackListener<T> {

    void onCallback(T result);
}
