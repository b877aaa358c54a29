/* Stand-in libdexkit.so, so that NativeLib has a real library to load here; it holds no dex engine. */ void dexkit_stub(void) {}
