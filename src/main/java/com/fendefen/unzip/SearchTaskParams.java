/*
 * Package-private holder for a search's path and text, set after construction.
 */
package com.fendefen.unzip;

class SearchTaskParams {

   String path;
   String search;

   public SearchTaskParams() {}

}
