/*
 * One test per job of Galeria, run as a user runs it, against the NAS and relay replacements of
 * stubs/ (started before the tests), then the rules the jobs rest on.
 */
package es.talnotra.familynas;

import static es.talnotra.familynas.Start.find;
import static es.talnotra.familynas.Start.idle;
import static es.talnotra.familynas.Start.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test drives a real Galeria through Robolectric against the servers in the stubs file. Those
 * servers keep guests, invitations, tokens and lockouts in memory across the tests of one run, so
 * tests use fresh addresses instead of resetting them.
 */
@RunWith(RobolectricTestRunner.class)
public class GaleriaTest {
  /**
   * CODE comes from the same familynas.code property the stub reads, so both must be started with
   * the same 20-character value. PASSWORD has 20 characters, inside the accepted range of 15 to
   * 128.
   */
  static final String CODE = System.getProperty("familynas.code"), PASSWORD = "una contraseña larga";

  /** A new Galeria; the dialogs of earlier ones are no longer looked at. */
  static ActivityController<Galeria> controller;
  /**
   * ShadowDialog.reset drops the dialogs of earlier activities, so Start.dialog() sees only this
   * one's. The controller is kept in a static field because the rotation test sends its
   * configuration change through it. The final idle lets the pool's first loads land before the
   * test looks at the screen.
   */
  static Galeria open(Intent i) { ShadowDialog.reset(); Galeria g = (controller = Robolectric.buildActivity(Galeria.class, i)).setup().get(); idle(g); return g; }
  static Galeria open() { return open(new Intent(Intent.ACTION_MAIN)); }
  /**
   * Builds the only link shape the first test accepts: https, host familynas.example, path
   * /activar, and the code in the fragment.
   */
  static Galeria link(String code) { return open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://familynas.example/activar#" + code))); }
  /**
   * The NAS stub accepts the home code as its bearer, so an activity opened this way acts as
   * administrator.
   */
  static Galeria admin() { Galeria g = open(); tap(g, "escribir:" + CODE, "Abrir galería"); return g; }
  static void tap(Galeria g, String... steps) { for (String s : steps) Start.step(g, s); }
  /**
   * The app's "access" preferences; the tests read and clear key, internet, device, paired, mode
   * and manual here.
   */
  static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("access", Context.MODE_PRIVATE); }
  /**
   * The nanoTime suffix gives each call an address the relay stub has not seen yet, since its
   * accounts outlive a single test.
   */
  static String email(String name) { return name + System.nanoTime() + "@example.com"; }
  /** The text field with that hint in the open dialog, else on the screen. */
  static EditText input(Galeria g, String hint) { View top = Start.dialog() != null ? Start.dialog().getWindow().getDecorView() : g.getWindow().getDecorView(); return (EditText) find(top, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))); }
  /**
   * Idles at most 200 rounds and then asserts, so a condition that never comes true fails the test
   * instead of hanging it.
   */
  static void until(Galeria g, BooleanSupplier done) { for (int i = 0; i < 200 && !done.getAsBoolean(); i++) idle(g); assertTrue(done.getAsBoolean()); }
  /** Invites email as administrator through Personas y acceso and returns the code of the mail. */
  static String invite(Galeria g, String email) {
    tap(g, "⋮", "Personas y acceso · Internet", "＋  Invitar por correo", "escribir:" + email, "Preparar correo");
    // The mail intent's data is percent-encoded, so it is decoded before matching. The stub's code
    // is 24 random bytes in unpadded base64url, which is exactly 32 characters from [A-Za-z0-9_-].
    Matcher m = Pattern.compile("activar#([A-Za-z0-9_-]{32})").matcher(Uri.decode(shadowOf(g).getNextStartedActivity().getDataString()));
    assertTrue(m.find()); return m.group(1);
  }
  /** Signs in on the relay in the account dialog that is open. */
  static void signIn(Galeria g, String email, String password) { input(g, "Correo de la invitación").setText(email); input(g, "Contraseña · mínimo 15 caracteres").setText(password); tap(g, "Entrar"); }

  /**
   * The sample code has 32 characters: 26 letters, "_-" and 4 digits. Each bad link changes one
   * thing (scheme, host, path, a length of 31, or a '.' outside the allowed set), and none may
   * open the account dialog.
   */
  @Test public void startShowsTheCodeScreenOrTheAccountDialogOfAnActivationLink() {
    assertTrue(screen(open()).contains("[Código de acceso]\nAbrir galería"));
    String code = "abcdefghijklmnopqrstuvwxyz_-0123";
    Galeria g = link(code);
    assertEquals(code, input(g, "Código · solo para activar").getText().toString());
    // The link must be gone from the activity's intent once it has been read.
    assertNull(g.getIntent().getData());
    for (String bad : new String[]{"http://familynas.example/activar#" + code, "https://otro.example/activar#" + code, "https://familynas.example/entrar#" + code, "https://familynas.example/activar#" + code.substring(1), "https://familynas.example/activar#" + code.replace('_', '.')}) {
      open(new Intent(Intent.ACTION_VIEW, Uri.parse(bad))); assertNull(bad, Start.dialog());
    }
  }

  @Test public void homeCodeSignInRefusesAShortCodeThenLoadsAndKeepsTheCode() {
    // CODE.substring(1) has 19 characters, one short of the 20 the form requires.
    Galeria g = open(); tap(g, "escribir:" + CODE.substring(1), "Abrir galería");
    assertEquals("Se necesitan 20 caracteres", input(g, "Código de acceso").getError().toString());
    // The padded, upper-cased entry still has to open the gallery, and what is stored must be CODE
    // itself.
    input(g, "Código de acceso").setText("  " + CODE.toUpperCase() + " "); tap(g, "Abrir galería");
    // The sample has six photos (atardecer, castillo, its copy, tarta, velas, sin revisar) and two
    // AVIs. The .mobile copy of olas.avi is left out of the stub's catalogue because its path
    // starts with a dot.
    assertTrue(screen(g).contains("6 fotos    ·    2 vídeos    ·    En casa"));
    assertEquals(CODE, prefs().getString("key", ""));
    // A new activity reads the stored key and loads without asking again.
    assertTrue(screen(open()).contains("6 fotos    ·    2 vídeos"));
  }

  @Test public void guestActivatesWithTheInvitationThenSignsInWithoutCodeAndLeaves() {
    // Clearing the preferences after the invitation makes the link open as on a phone without the
    // home code.
    String email = email("ana"), code = invite(admin(), email); prefs().edit().clear().commit();
    Galeria g = link(code);
    // "corta" has 5 characters and the next try has 129; both fall outside 15 to 128.
    signIn(g, email, "corta"); assertEquals("Usa de 15 a 128 caracteres", input(g, "Contraseña · mínimo 15 caracteres").getError().toString());
    signIn(g, email, "x".repeat(129)); assertEquals("Usa de 15 a 128 caracteres", input(g, "Contraseña · mínimo 15 caracteres").getError().toString());
    // "ana" is not an address, so the form rejects it before any request is made.
    signIn(g, "ana", PASSWORD); assertEquals("Revisa el correo", input(g, "Correo de la invitación").getError().toString());
    // Dropping the first character and appending x keeps 32 characters, so only the relay can
    // reject this code. The failure counts toward the stub's lockout, but the successful sign-in
    // below resets that count to zero.
    input(g, "Código · solo para activar").setText(code.substring(1) + "x"); signIn(g, email, PASSWORD);
    assertTrue(screen(g).contains("Revisa los datos. Si ya activaste la cuenta, deja el código vacío."));
    input(g, "Código · solo para activar").setText(code); signIn(g, email, PASSWORD);
    assertTrue(screen(g).contains("6 fotos    ·    2 vídeos    ·    Internet"));
    // An Internet sign-in keeps a relay token under internet and stores no home key.
    String token = prefs().getString("internet", ""); assertFalse(token.isEmpty()); assertEquals("", prefs().getString("key", ""));
    Galeria again = open(); assertTrue(screen(again).contains("Internet"));
    tap(again, "⋮"); assertTrue(screen(again).contains("Solo lectura · Familia\nInternet")); tap(again, "Salir");
    assertTrue(screen(again).contains("Abrir galería")); assertFalse(prefs().contains("internet"));
    // The stub's /logout removed this token from its map, so putting the old token back by hand
    // must give 401.
    again.sessionToken = token; again.guest = true;
    try { again.request("/list", -1, 0); fail(); } catch (IOException e) { assertEquals("401", e.getMessage()); }
    // This second sign-in leaves the code field empty, so the relay stub checks the password
    // against the salted hash stored at activation.
    Galeria later = open(); tap(later, "Entrar por Internet"); signIn(later, email, PASSWORD);
    assertTrue(screen(later).contains("Internet"));
    prefs().edit().clear().commit(); Galeria locked = open(); tap(locked, "Entrar por Internet");
    // PASSWORD0 to PASSWORD4 fail five times in a row. The fifth failure sets the stub's
    // five-minute lock, so even the right password then gets 429 and the waiting message.
    for (int i = 0; i < 5; i++) signIn(locked, email, PASSWORD + i);
    signIn(locked, email, PASSWORD); assertTrue(screen(locked).contains("Demasiados intentos. Espera cinco minutos."));
  }

  @Test public void loadFailureOffersSettingsRetryAndAnotherCodeOrSignOut() {
    // Twenty z's pass the length check, but the NAS stub answers 401 to any bearer other than the
    // home code. A rejected code must not be saved.
    Galeria g = open(); tap(g, "escribir:" + "z".repeat(20), "Abrir galería");
    String s = screen(g);
    assertTrue(s.contains("Sin conexión\nCódigo incorrecto. Comprueba el código de la galería.\nConfigurar conexión\nReintentar\nCambiar código"));
    assertFalse(prefs().contains("key"));
    tap(g, "Cambiar código"); assertTrue(screen(g).contains("Abrir galería"));
    // "retirado" is not in the relay's token map, so the first load gets 401 and the screen offers
    // only retry and sign-out.
    prefs().edit().putString("internet", "retirado").commit();
    Galeria h = open();
    assertTrue(screen(h).contains("La sesión ha caducado o se ha retirado tu acceso.\nReintentar\nCerrar sesión"));
    tap(h, "Cerrar sesión"); assertFalse(prefs().contains("internet")); assertTrue(screen(h).contains("Abrir galería"));
  }

  @Test public void pairedPhoneReachesTheRelayAndHomeOnlyModeStaysHome() throws IOException {
    // Pairing uses the NAS stub's pair action, which creates a device account ending in
    // @personal.invalid and returns a relay token.
    Galeria g = admin(); tap(g, "⋮", "Personas y acceso · Internet", "Vincular este móvil · 90 días");
    assertTrue(ShadowToast.showedToast("Móvil vinculado durante 90 días. Conexión automática."));
    // The device name is "movil-" followed by secret(6), which is 8 characters, so substring(6,
    // 14) is exactly the random part.
    assertTrue(screen(g).contains("Este móvil · " + prefs().getString("device", "").substring(6, 14)));
    // With PUBLIC set, a request through the relay with the pairing token must succeed and leave
    // the connection on PUBLIC.
    g.active = Galeria.PUBLIC; g.request("/folders", -1, 0).disconnect(); assertEquals(Galeria.PUBLIC, g.active);
    // The stub catalogues nine items, so id 999 gives 404. For /original/9 the expected 416 is the
    // stub's answer to a Range that starts at or past the file's end.
    for (String[] c : new String[][]{{"/media/999", "404"}, {"/original/9", "416"}}) try { g.request(c[0], c[0].startsWith("/o") ? 1L << 40 : -1, 1L << 41); fail(); } catch (IOException e) { assertEquals(c[1], e.getMessage()); }
    g.active = Galeria.LOCAL; g.key = "z".repeat(20);
    // A wrong home key must fail with 401, and the next line checks that the connection stays on
    // LOCAL afterwards.
    try { g.request("/folders", -1, 0); fail(); } catch (IOException e) { assertEquals("401", e.getMessage()); }
    assertEquals(Galeria.LOCAL, g.active); g.key = CODE;
    // Choosing home Wi-Fi only stores mode 1.
    tap(g, "Cerrar", "⋮", "Conexión · En casa", "Solo Wi-Fi de casa");
    assertEquals(1, prefs().getInt("mode", 0)); assertTrue(screen(g).contains("En casa"));
    // In that mode, a request started on PUBLIC must end on LOCAL.
    g.active = Galeria.PUBLIC; g.request("/folders", -1, 0).disconnect(); assertEquals(Galeria.LOCAL, g.active);
  }

  @Test public void adminMenuOffersPeopleConnectionAndForgetWithConfirmation() {
    Galeria g = admin(); tap(g, "⋮");
    assertTrue(screen(g).contains("FamilyNAS 1.8"));
    // Forgetting asks for confirmation first, and Cancel must leave the key stored.
    tap(g, "Olvidar código"); assertTrue(screen(g).contains("¿Olvidar el código en este móvil?"));
    tap(g, "Cancelar"); assertEquals(CODE, prefs().getString("key", ""));
    tap(g, "⋮", "Conexión · En casa"); assertTrue(screen(g).contains("Automática · casa e Internet"));
  }

  @Test public void peopleInviteChecksTheAddressMailsOrCopiesAndRemoves() {
    Galeria g = admin(); String email = email("luis");
    // "luis@@example" has two @ signs and no dotted domain, so the form's own check rejects it.
    tap(g, "⋮", "Personas y acceso · Internet", "＋  Invitar por correo", "escribir:luis@@example", "Preparar correo");
    assertEquals("Revisa el correo", input(g, "Correo").getError().toString());
    // The address is typed in upper case, but the mailto recipient must be lower case, as the stub
    // also stores it.
    input(g, "Correo").setText(email.toUpperCase()); tap(g, "Preparar correo");
    Intent mail = shadowOf(g).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction()); assertTrue(mail.getDataString().startsWith("mailto:" + email + "?subject="));
    // The row shows the stub's status text for a new invitation.
    assertTrue(screen(g).contains(email + "\nInvitación enviada   ·   Solo lectura   ›"));
    // With checkActivities(true), Robolectric throws when no activity handles an intent. The
    // second mail therefore cannot start, and the app has to fall back to a dialog with copyable
    // text.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    tap(g, email, "Preparar otro correo", "Preparar correo");
    assertTrue(screen(g).contains("Invitación autorizada")); tap(g, "Copiar texto");
    ClipboardManager clip = (ClipboardManager) g.getSystemService(Context.CLIPBOARD_SERVICE);
    // The copied text must hold the link with a 32-character code and a step 3 that names the
    // address.
    assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().matches("(?s).*activar#[A-Za-z0-9_-]{32}\n.*3\\. Usa " + Pattern.quote(email) + " .*"));
    tap(g, email, "Retirar acceso", "Retirar");
    assertTrue(ShadowToast.showedToast("Acceso retirado en FamilyNAS")); assertFalse(screen(g).contains(email));
  }

  @Test public void forgettingTheCodeRevokesThePairingAndClearsTheStoredState() throws IOException {
    // Pairing first gives the forget step a device account and a pairing token to revoke.
    Galeria g = admin(); tap(g, "⋮", "Personas y acceso · Internet", "Vincular este móvil · 90 días", "Cerrar");
    // Both values are read before forgetting, because forgetting removes the keys.
    String device = prefs().getString("device", ""), paired = prefs().getString("paired", "");
    tap(g, "⋮", "Olvidar código", "Olvidar");
    assertTrue(screen(g).contains("Abrir galería"));
    for (String k : new String[]{"key", "paired", "device", "internet"}) assertFalse(k, prefs().contains(k));
    // Forgetting also sets manual and empties byId, cache and data.
    assertTrue(prefs().getBoolean("manual", false)); assertTrue(g.byId.isEmpty() && g.cache.size() == 0 && g.data == null);
    g.sessionToken = paired;
    // The old pairing token must now get 401; on /logout the relay stub drops the token and, for a
    // @personal.invalid account, the account as well.
    try { g.request("/list", -1, 0); fail(); } catch (IOException e) { assertEquals("401", e.getMessage()); }
    // After signing in again as administrator, the people list must no longer show the device the
    // stub removed.
    g.sessionToken = ""; tap(g, "escribir:" + CODE, "Abrir galería", "⋮", "Personas y acceso · Internet"); assertFalse(screen(g).contains(device));
  }

  @Test public void tabsShowGalleryFoldersAlbumsAndMontagesAndAnAlbumOpensItsPhotos() {
    Galeria g = admin();
    // The root holds five folders (Cumpleaños, Documentos, Pendiente, Vacía, Viajes) and no files;
    // .mobile is hidden by its leading dot.
    tap(g, "Carpetas"); assertTrue(screen(g).contains("5 carpetas   ·   0 archivos   ·   Solo lectura"));
    tap(g, "Álbumes"); String s = screen(g);
    // Cumpleaños counts tarta, velas and soplando.avi. The video's header gives 83333 µs per frame
    // × 96 frames ≈ 8 s, shown as 0:08. The stub's groups leave out Pendiente, documents and
    // duplicates, and its TreeMap puts Cumpleaños before Viajes.
    assertTrue(s.contains("Colecciones por tema\nCumpleaños\n2 fotos   ·   1 clips   ·   0:08\nViajes")); assertFalse(s.contains("EN PROGRESO"));
    tap(g, "Vídeos"); assertTrue(screen(g).contains("Ideas para montar un vídeo"));
    ProgressBar bar = (ProgressBar) find(g.getWindow().getDecorView(), v -> v instanceof ProgressBar);
    assertEquals(20, bar.getProgress());
    // Opening the album lists its three items: two photos and the video.
    tap(g, "Cumpleaños"); assertTrue(screen(g).contains("[Cumpleaños]\n")); assertTrue(screen(g).contains("2 fotos    ·    1 vídeos"));
    tap(g, "Galería"); assertTrue(screen(g).contains("6 fotos    ·    2 vídeos"));
  }

  @Test public void galleryFiltersSearchesWithoutAccentsAndLoadsThumbnails() {
    Galeria g = admin();
    // Waits until at least one thumbnail is cached before checking the filters.
    until(g, () -> g.cache.size() > 0);
    assertFalse(g.visible.get(g.visible.size() - 1).optBoolean("ready"));
    // The sample holds exactly one photo in Pendiente, sin revisar.jpg. It also holds one
    // duplicate, castillo (1).jpg, which the stub marks because its SHA-256 matches the earlier
    // castillo.jpg.
    String[][] cases = {{"Fotos", "6 fotos    ·    0 vídeos"}, {"Clips", "0 fotos    ·    2 vídeos"}, {"Pendientes", "1 fotos    ·    0 vídeos"}, {"Duplicados", "1 fotos    ·    0 vídeos"}};
    for (String[] c : cases) { tap(g, c[0]); assertTrue(c[0], screen(g).contains(c[1])); }
    // The search term is in upper case and has no ñ, yet it must still find the three Cumpleaños
    // items.
    tap(g, "Todo"); input(g, "Buscar tema, fecha o archivo").setText("CUMPLEANOS"); idle(g);
    assertTrue(screen(g).contains("2 fotos    ·    1 vídeos"));
    // The search stays applied when the Fotos filter is chosen, which leaves the two photos.
    tap(g, "Fotos"); assertTrue(screen(g).contains("[CUMPLEANOS]\n")); assertTrue(screen(g).contains("2 fotos    ·    0 vídeos"));
    // Only castillo.jpg carries that month and day in the sample; its copy was stamped a day
    // later.
    input(g, "Buscar tema, fecha o archivo").setText("07-15"); assertTrue(screen(g).contains("1 fotos"));
    input(g, "Buscar tema, fecha o archivo").setText("nada así"); assertTrue(screen(g).contains("Sin resultados"));
  }

  @Test public void foldersBrowseSearchExplainDocumentsAndGoBack() {
    Galeria g = admin(); tap(g, "Carpetas", "Viajes", "Playa", "copias");
    assertTrue(screen(g).contains("Familia\n  ›  \nViajes\n  ›  \nPlaya\n  ›  \ncopias\n"));
    // Back climbs one level in the folder path.
    g.onBackPressed(); idle(g); assertEquals("Viajes/Playa", g.directory);
    // In Playa only castillo.jpg matches; the copy inside copias is not counted.
    input(g, "Buscar en esta carpeta").setText("CASTILLO"); assertTrue(screen(g).contains("0 carpetas   ·   1 archivo   ·"));
    input(g, "Buscar en esta carpeta").setText("zz"); assertTrue(screen(g).contains("Sin coincidencias"));
    // Tapping a breadcrumb jumps straight to that level, and back from Viajes returns to the root
    // "".
    tap(g, "Viajes"); assertEquals("Viajes", g.directory); g.onBackPressed(); idle(g); assertEquals("", g.directory);
    tap(g, "Vacía"); assertTrue(screen(g).contains("Esta carpeta está vacía"));
    // recetas.pdf is a catalogued document without a preview, so only its path, size and a hint
    // show.
    tap(g, "Familia", "Documentos", "recetas.pdf"); assertTrue(screen(g).contains("Familia/Documentos/recetas.pdf\n\n595 B\nAbre este documento desde la carpeta de red."));
    // notas.txt is not catalogued. The stub lists it with id 0, which brings up the no-preview
    // text.
    tap(g, "Cerrar", "notas.txt"); assertTrue(screen(g).contains("Sin vista previa. Si acaba de llegar, actualiza después de la indexación."));
    // The viewer counts within the folder, which holds soplando.avi, tarta.jpg and velas.jpg, so
    // velas.jpg is 3 / 3.
    tap(g, "Cerrar", "Familia", "Cumpleaños", "velas.jpg"); assertTrue(screen(g).contains("velas.jpg")); assertTrue(screen(g).contains("3 / 3"));
    // Two backs are needed: one to the root folder, as from Viajes above, and one out of Carpetas
    // to page 0.
    g.viewer.dismiss(); g.onBackPressed(); idle(g); g.onBackPressed(); idle(g);
    assertEquals(0, g.page); assertTrue(screen(g).contains("6 fotos"));
  }

  @Test public void photoViewerRotatesFromExifZoomsAndSteps() {
    // atardecer.jpg is 1600 × 1200 with Exif orientation 6, a quarter turn.
    Galeria g = admin(); tap(g, "atardecer.jpg");
    TextView count = (TextView) find(g.viewer.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().matches("\\d+ / 9"));
    int index = Integer.parseInt(count.getText().toString().split(" ")[0]);
    ImageView photo = (ImageView) find(g.viewer.getWindow().getDecorView(), v -> v instanceof ImageView);
    // Waits for the full image rather than a thumbnail, which the stub scales to at most 320 px.
    until(g, () -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() > 1000);
    // After the quarter turn the width is the old height, 1200.
    assertEquals(1200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    // Each tap toggles the scale between 2 and 1.
    photo.performClick(); assertEquals(2f, photo.getScaleX(), 0); photo.performClick(); assertEquals(1f, photo.getScaleX(), 0);
    tap(g, "Siguiente"); assertTrue(screen(g).contains((index + 1) + " / 9"));
    tap(g, "Cerrar"); assertFalse(g.viewer.isShowing());
    // At the first item, Anterior must neither move nor wrap, so the counter stays at 1 / 9.
    g.show(0); tap(g, "Anterior"); assertTrue(screen(g).contains("1 / 9"));
  }

  @Test public void playerStreamsTheMobileCopyPreloadsChoosesQualityAndTogglesFullscreen() {
    // Robolectric's media player reports a duration of 15000 ms for any source.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
    Galeria g = admin(); tap(g, "olas.avi");
    // Robolectric's fake surface holder does not call its callbacks on its own, so this fires
    // surfaceCreated by hand each time a player needs a surface.
    Runnable surface = () -> { SurfaceView s = (SurfaceView) find(g.viewer.getWindow().getDecorView(), v -> v instanceof SurfaceView); for (SurfaceHolder.Callback c : shadowOf(s).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(s.getHolder()); };
    // olas.avi has a copy under .mobile, which the stub serves as its mobile quality.
    surface.run(); until(g, () -> screen(g).contains("Móvil ▾") && screen(g).contains("Pausa"));
    View expand = find(g.viewer.getWindow().getDecorView(), v -> v instanceof Galeria.ExpandButton);
    // Full screen hides Precargar, and the second tap restores the label.
    expand.performClick(); assertEquals("Salir de pantalla completa", expand.getContentDescription());
    assertFalse(find(g.viewer.getWindow().getDecorView(), v -> v instanceof TextView && "Precargar".equals(((TextView) v).getText().toString())).isShown());
    expand.performClick(); assertEquals("Pantalla completa", expand.getContentDescription());
    // The first tap asks for confirmation and shows the size; the second tap starts preloading.
    tap(g, "Precargar"); assertTrue(screen(g).contains("Se descargará 1.0 MB en el móvil"));
    tap(g, "Precargar"); surface.run(); until(g, () -> screen(g).contains("Ver ya") && screen(g).contains("Pausa"));
    tap(g, "Móvil ▾", "Original · más consumo de datos"); surface.run(); until(g, () -> screen(g).contains("Original ▾") && screen(g).contains("Pausa"));
    g.viewer.dismiss(); tap(g, "soplando.avi"); surface.run();
    // soplando.avi has no .mobile copy. The stub marks such a video as pending when it is larger
    // than 1 MiB, and the app must then play the original and show the queue label.
    until(g, () -> ShadowToast.showedToast("Versión móvil en cola. Reproduciendo el original.")); assertTrue(screen(g).contains("En cola ▾"));
  }

  @Test public void rotationSetsTheColumnsBackLeavesTheAppAndCloseStopsThePool() {
    // Portrait shows three columns; w800dp-land must give six.
    Galeria g = admin(); assertEquals(3, g.grid.getNumColumns()); RuntimeEnvironment.setQualifiers("w800dp-land"); controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()); idle(g);
    // Robolectric recreates the activity on a configuration change unless the activity handles it,
    // so the same instance must remain.
    assertSame(g, controller.get()); assertEquals(6, g.grid.getNumColumns());
    // Even with the viewer open, back must finish the activity.
    g.show(0); g.onBackPressed(); assertTrue(g.isFinishing());
    // onDestroy must shut down the io pool and close the viewer.
    g.onDestroy(); assertTrue(g.io.isShutdown()); assertFalse(g.viewer.isShowing());
  }

  @Test public void videoBufferServesPagesInOrderReusesRingSlotsAndStops() throws IOException, InterruptedException {
    // The size is 130 pages and 5 bytes, so the last page is partial. The source fills byte p with
    // p % 251, a prime, so any position can be checked from its value.
    long size = 130L * VideoBuffer.PAGE + 5; AtomicInteger opened = new AtomicInteger();
    VideoBuffer b = new VideoBuffer(RuntimeEnvironment.getApplication().getCacheDir(), size, false, (from, to) -> { opened.incrementAndGet(); byte[] d = new byte[(int) (to - from + 1)]; for (int i = 0; i < d.length; i++) d[i] = (byte) ((from + i) % 251); return new ByteArrayInputStream(d); });
    b.prime(); byte[] out = new byte[VideoBuffer.PAGE * 2];
    // A read from 300 stops at the end of page 0 and gives PAGE - 300 bytes, although two pages
    // were asked for; out[0] is 300 % 251 = 49.
    assertEquals(VideoBuffer.PAGE - 300, b.read(300, out, 0, out.length)); assertEquals((byte) (300 % 251), out[0]);
    // From size - 5 only 5 bytes remain, fewer than the 10 asked for.
    assertEquals(5, b.read(size - 5, out, 0, 10)); assertEquals((byte) ((size - 5) % 251), out[0]);
    assertEquals(1, b.read(2L * VideoBuffer.PAGE, out, 0, 1)); assertEquals((byte) (2L * VideoBuffer.PAGE % 251), out[0]);
    // A read at size gives -1, and asking for zero bytes gives 0.
    assertEquals(-1, b.read(size, out, 0, 1)); assertEquals(0, b.read(0, out, 0, 0));
    try { b.read(-1, out, 0, 1); fail(); } catch (IOException e) { assertEquals("Posición incorrecta", e.getMessage()); }
    // More than one source stream was opened; after close, reads return -1.
    assertTrue(opened.get() > 1); b.close(); assertEquals(-1, b.read(0, out, 0, 1));
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      CountDownLatch reading = new CountDownLatch(1);
      VideoBuffer s = new VideoBuffer(RuntimeEnvironment.getApplication().getCacheDir(), 1000, false, (from, to) -> new FilterInputStream(new Socket(server.getInetAddress(), server.getLocalPort()).getInputStream()) {
        @Override public int read(byte[] d, int o, int n) throws IOException { reading.countDown(); return super.read(d, o, n); } });
      // The test waits on the latch so close comes while the buffer is inside a socket read. The
      // peer must then see end of stream within its 5-second timeout.
      try (Socket peer = server.accept()) { peer.setSoTimeout(5000); reading.await(); s.close(); assertEquals(-1, peer.getInputStream().read()); }
    }
    // The size check fails before the null source matters.
    try { new VideoBuffer(new File("."), 0, false, null); fail(); } catch (IOException e) { assertEquals("Tamaño no válido", e.getMessage()); }
  }

  @Test public void videoBufferHandsTheDownloadFailureToWaitingReadersAfterThreeTries() throws IOException {
    AtomicInteger tries = new AtomicInteger();
    // This source throws on every call.
    VideoBuffer b = new VideoBuffer(RuntimeEnvironment.getApplication().getCacheDir(), 1000, true, (from, to) -> { tries.incrementAndGet(); throw new IOException("caído"); });
    // A waiting reader gets "Descarga interrumpida", with the source's exception as its cause.
    try { b.read(0, new byte[10], 0, 10); fail(); } catch (IOException e) { assertEquals("Descarga interrumpida", e.getMessage()); assertEquals("caído", e.getCause().getMessage()); }
    // Exactly three tries are made before the failure is handed on.
    assertEquals(3, tries.get()); b.close();
  }
}
