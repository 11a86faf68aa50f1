// Stand-in for the Baidu search SDK's GeoCodeResult: the answer to a forward geocode (the app
// only reverse-geocodes, so none is ever delivered).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
