package com.whl.quickjs.wrapper;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Replacement for QuickJS's context with the members this project calls, handing on to Rhino
 * (interpreted mode, ES6) since QuickJS's JNI library isn't served for the JVM. Values cross
 * both ways as numbers, strings, booleans and null; a byte[] reaches JS as an array of 0..255.
 */
public class QuickJSContext {
  final ScriptableObject scope;

  private QuickJSContext() {
    Context cx = enter();
    try { scope = cx.initStandardObjects(); } finally { Context.exit(); }
  }

  public static QuickJSContext create() { return new QuickJSContext(); }

  /** QuickJS limits its stack in bytes; Rhino's interpreter keeps its frames on the heap. */
  public void setMaxStackSize(int size) {}

  public JSObject getGlobalObject() { return new JSObject(this, scope); }

  public JSObject createNewJSObject() {
    Context cx = enter();
    try { return new JSObject(this, cx.newObject(scope)); } finally { Context.exit(); }
  }

  public Object evaluate(String script, String fileName) {
    Context cx = enter();
    try { return toJava(cx.evaluateString(scope, script, fileName, 1, null)); } finally { Context.exit(); }
  }

  public void destroy() {}

  static Context enter() {
    Context cx = Context.enter();
    cx.setLanguageVersion(Context.VERSION_ES6);
    cx.setInterpretedMode(true);
    return cx;
  }

  Object toJS(Context cx, Object v) {
    if (v instanceof JSObject) return ((JSObject) v).obj;
    if (v instanceof byte[]) {
      byte[] b = (byte[]) v;
      Object[] a = new Object[b.length];
      for (int i = 0; i < b.length; i++) a[i] = b[i] & 255;
      return cx.newArray(scope, a);
    }
    return Context.javaToJS(v, scope, cx);
  }

  Object toJava(Object v) {
    if (v == null || v instanceof Undefined) return null;
    if (v instanceof NativeJavaObject) return ((NativeJavaObject) v).unwrap();
    if (v instanceof CharSequence) return v.toString();
    if (v instanceof org.mozilla.javascript.Function) return new JSFunction(this, (Scriptable) v);
    if (v instanceof Scriptable) return new JSObject(this, (Scriptable) v);
    return v;
  }
}
