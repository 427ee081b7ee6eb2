/*
 * Marker type for local objects registered on the model side under TYPE_MODEL.
 */
package com.meldarel.mvcadapter;

public interface IModelInterface extends IMVCInterface {

}
