package com.whl.quickjs.wrapper;

/** A host function that JS calls with its arguments (replacement of QuickJS's, see QuickJSContext). */
public interface JSCallFunction {
  Object call(Object... args);
}
