/* Stand-in for libiconv.so, which zbar's native code needs and ScannerFragment loads; the zbar stand-in decodes in Java, so the library has nothing to export. */
