/*
 * Callback interface with a single method that takes an editing flag.
 */
package com.obvanix.chali;

public interface TvRight {

    public void Allright(boolean editing);

}
