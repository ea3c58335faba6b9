// Stand-in for xUtils 2's HttpHandler, the handle download returns; nothing uses it.
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
