/*
 * Wraps a Rhino object in the QuickJS wrapper's JSObject shape; Java callbacks receive their
 * arguments converted to Java and their results converted back.
 */
package com.whl.quickjs.wrapper;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/** A JS object (replacement of QuickJS's, on Rhino; see QuickJSContext). */
public class JSObject {
  final QuickJSContext context;
  final Scriptable obj;

  JSObject(QuickJSContext context, Scriptable obj) {
    this.context = context;
    this.obj = obj;
  }

  public void setProperty(String name, JSObject value) {
    ScriptableObject.putProperty(obj, name, value.obj);
  }

  public void setProperty(String name, JSCallFunction fn) {
    ScriptableObject.putProperty(obj, name, new BaseFunction() {
      @Override
      public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        Object[] in = new Object[args.length];
        for (int i = 0; i < args.length; i++) in[i] = context.toJava(args[i]);
        return context.toJS(cx, fn.call(in));
      }
    });
  }

  public JSFunction getJSFunction(String name) {
    Object f = ScriptableObject.getProperty(obj, name);
    return f instanceof org.mozilla.javascript.Function ? new JSFunction(context, (Scriptable) f) : null;
  }

  public void release() {}
}
