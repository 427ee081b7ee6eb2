/*
 * Common parent type, with no members, for model and view interfaces.
 */
package com.meldarel.mvcadapter;

public interface IMVCInterface {
}
