/*
 * The start: Robolectric plays the host's part. It builds the real Galeria (with an activation link
 * when -Denlace is given), runs its main looper and the pool's replies, follows the optional steps
 * of -Dpasos ("escribir:text" types into the focused or first empty field, any other step taps the
 * view, pill or list entry with that text) and prints the screen and any open dialog after each.
 * Run with the stubs up: mvn -q test -Dtest=Start [-Dpasos="escribir:abcdefghij0123456789;Abrir galería"]
 */
package es.talnotra.familynas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
  /** Runs the main looper until the pool of g has been quiet for a while. */
  static void idle(Galeria g) { java.util.concurrent.ThreadPoolExecutor p = (java.util.concurrent.ThreadPoolExecutor) g.io; for (int i = 0, quiet = 0; i < 300 && quiet < 6; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); quiet = p.getActiveCount() == 0 && p.getQueue().isEmpty() ? quiet + 1 : 0; try { Thread.sleep(50); } catch (InterruptedException e) { return; } } shadowOf(Looper.getMainLooper()).idle(); }
  /** The dialog shown last that is still open. */
  static Dialog dialog() { java.util.List<Dialog> l = ShadowDialog.getShownDialogs(); for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).isShowing()) return l.get(i); return null; }
  static void texts(View v, StringBuilder out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof EditText) out.append("[").append(((EditText) v).getText().length() > 0 ? ((EditText) v).getText() : ((EditText) v).getHint()).append(((EditText) v).getError() != null ? " ! " + ((EditText) v).getError() : "").append("]\n");
    else if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append("\n");
    if (v instanceof AdapterView) { AdapterView<?> a = (AdapterView<?>) v; for (int i = 0; i < a.getAdapter().getCount(); i++) { Object o = a.getItemAtPosition(i); out.append("  · ").append(o instanceof org.json.JSONObject ? ((org.json.JSONObject) o).optString("name") : o).append("\n"); } return; }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }
  static String screen(Galeria g) { StringBuilder s = new StringBuilder(); texts(g.getWindow().getDecorView(), s); Dialog d = dialog(); if (d != null) { s.append("--- diálogo ---\n"); texts(d.getWindow().getDecorView(), s); } return s.toString(); }
  /** The first view under v, in drawing order, that p accepts. */
  static View find(View v, java.util.function.Predicate<View> p) {
    if (p.test(v)) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), p); if (f != null) return f; }
    return null;
  }
  static View find(View v, String text) { return find(v, t -> t instanceof TextView && !(t instanceof EditText) && text.equals(((TextView) t).getText().toString()) && t.isShown()); }
  static View empty(View v) { return find(v, t -> t instanceof EditText && t.isShown() && ((EditText) t).getText().length() == 0); }
  /** Taps the list, grid or menu entry named text that is not laid out yet. */
  static boolean entry(View v, String text) {
    if (v instanceof AdapterView && v.isShown()) { AdapterView<?> a = (AdapterView<?>) v; for (int i = 0; i < a.getCount(); i++) if (text.equals(a.getItemAtPosition(i) instanceof org.json.JSONObject ? ((org.json.JSONObject) a.getItemAtPosition(i)).optString("name") : String.valueOf(a.getItemAtPosition(i)))) return a.performItemClick(null, i, a.getItemIdAtPosition(i)) || true; }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (entry(((ViewGroup) v).getChildAt(i), text)) return true;
    return false;
  }
  static void step(Galeria g, String s) {
    Dialog d = dialog(); View top = d != null ? d.getWindow().getDecorView() : g.getWindow().getDecorView();
    if (s.startsWith("escribir:")) { View f = top.findFocus() instanceof EditText && ((EditText) top.findFocus()).getText().length() == 0 ? top.findFocus() : empty(top); ((EditText) f).setText(s.substring(9)); }
    else { View v = find(top, s); if (v == null && entry(top, s)) { idle(g); return; } if (v == null) throw new IllegalArgumentException("No está en pantalla: " + s); View p = v; while (p.getParent() instanceof View && !(p.getParent() instanceof AdapterView) && !p.hasOnClickListeners()) p = (View) p.getParent(); if (p.getParent() instanceof AdapterView) { AdapterView<?> a = (AdapterView<?>) p.getParent(); int i = a.getPositionForView(p); a.performItemClick(p, i, a.getItemIdAtPosition(i)); } else p.performClick(); }
    idle(g);
  }

  @Test public void start() {
    Intent i = new Intent(Intent.ACTION_MAIN); String link = System.getProperty("enlace", "");
    if (!link.isEmpty()) i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    Galeria g = Robolectric.buildActivity(Galeria.class, i).setup().get(); idle(g);
    System.out.println(screen(g));
    for (String s : System.getProperty("pasos", "").split(";")) if (!s.isEmpty()) { System.out.println("=== " + s); step(g, s); System.out.println(screen(g)); }
  }
}
