// Small replacement for Fetch's core module (not served here): one block of a download split into
// parts. The project's downloads run in one piece, so no block is ever reported.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
