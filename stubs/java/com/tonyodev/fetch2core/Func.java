// Small replacement for Fetch's core module (not served here): a callback that receives one result.
package com.tonyodev.fetch2core;

public interface Func<R> {
    void call(R result);
}
