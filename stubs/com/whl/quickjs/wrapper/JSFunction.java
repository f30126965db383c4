package com.whl.quickjs.wrapper;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/** A JS function (replacement of QuickJS's, on Rhino; see QuickJSContext). */
public class JSFunction extends JSObject {
  JSFunction(QuickJSContext context, Scriptable fn) {
    super(context, fn);
  }

  public Object call(Object... args) {
    Context cx = QuickJSContext.enter();
    try {
      Object[] in = new Object[args.length];
      for (int i = 0; i < args.length; i++) in[i] = context.toJS(cx, args[i]);
      return context.toJava(((Function) obj).call(cx, context.scope, context.scope, in));
    } finally {
      Context.exit();
    }
  }
}
