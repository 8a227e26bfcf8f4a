/*
 * Single-method callback with no arguments and no result, for requesting more data.
 */
package com.peltalor.o2obooks.listener;

public interface OnLoadMoreListener {
    void onLoadMore();
}
