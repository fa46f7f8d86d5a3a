/*
 * A single-activity Android client for a family NAS. It signs in either with a 20-character code
 * sent straight to the NAS on the home network, or with an Internet session token sent to the
 * public relay. It downloads a JSON catalogue from /list and builds the gallery, folder, album and
 * montage screens entirely in code. Network work runs on a four-thread pool and hands results back
 * with runOnUiThread, where the counters epoch and navigation drop replies meant for a screen the
 * user has already left. request chooses the transport for every fetch, thumbnails share one LRU
 * cache, and videos stream through Source using ranged requests.
 */
package es.talnotra.familynas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every screen is rebuilt by clearing root and adding views again, so all screen state lives in
 * fields that survive those rebuilds rather than in the views.
 */
public class Galeria extends Activity {
  /**
   * Colours are packed ARGB ints passed straight to setColor and setTextColor; BG is also the text
   * colour of primary pills, which sit on a MINT background.
   */
  static final int WHITE = -723215, SOFT = -5586746, BG = -15918818, CARD = -15061966, MINT = -8000815, PEACH = -17023;
  /**
   * Home-network host; open only ever connects here, on port 8743.
   */
  static final String LOCAL = System.getProperty("familynas.local", "192.168.0.23");
  /**
   * PUBLIC is the relay host used by internet(); APP and ACTIVATE are paths placed in invitation
   * mails, and onCreate also matches ACTIVATE when the app is opened from an activation link.
   */
  static final String PUBLIC = "familynas.example", APP = "/FamilyNAS.apk", ACTIVATE = "/activar";
  /**
   * 0 means automatic (home network first, relay with the pairing token as second choice) and 1
   * means home network only; volatile because request reads it on pool threads.
   */
  volatile int mode;
  /**
   * active names the host that last answered; open and request write it from pool threads while
   * the UI reads it for status text and the menu. The pool is shared by every load and is shut
   * down in onDestroy.
   */
  volatile String active = LOCAL; SharedPreferences prefs; final ExecutorService io = Executors.newFixedThreadPool(4);
  /**
   * Bounded by 24 MiB of bitmap memory rather than by entry count, keyed by catalogue id; only
   * thumbnails from /thumb are put here, and the photo viewer reuses them as placeholders.
   */
  final LruCache<Integer,Bitmap> cache = new LruCache<Integer,Bitmap>(24*1024*1024) {
    protected int sizeOf(Integer k, Bitmap b){ return b.getByteCount();}
  };
  /**
   * key is the home-network code; query and filter keep the gallery search across home() rebuilds.
   * page values: 0 gallery, 1 albums, 2 montage ideas, 3 folders. epoch rises on load, logout and
   * destroy so older callbacks can tell their session is gone.
   */
  String key = "", query = "", filter = "Todo"; int page = 0, epoch = 0;
  /**
   * data is the /list reply with "items" and "groups". visible backs both the gallery grid and the
   * viewer, so indexes passed to show() always refer to this list; browse refills it with the
   * files of the open folder.
   */
  JSONObject data; ArrayList<JSONObject> visible = new ArrayList<>();
  /**
   * tree is the /folders reply, mapping each folder path to its array of entries, with the root
   * under the empty path. navigation rises on every screen change so folder and thumbnail
   * callbacks can detect they are stale.
   */
  JSONObject tree; String directory = ""; int navigation;
  /**
   * First visible row per folder path, saved when an entry is opened with an empty search and
   * restored when that folder is shown again.
   */
  final Map<String,Integer> positions = new HashMap<>();
  /**
   * Filled from the catalogue when the folder tree arrives, so folder entries can be matched by id
   * to their kind and readiness.
   */
  final Map<Integer,JSONObject> byId = new HashMap<>();
  /**
   * viewer holds the open media dialog so that opening another item first dismisses it.
   */
  GridView grid; LinearLayout tabs, body; TextView status; Dialog viewer; LinearLayout root;
  /**
   * A non-empty sessionToken means an Internet account; guest marks such accounts as read-only.
   * Both are volatile because request reads them on pool threads.
   */
  volatile String sessionToken = ""; volatile boolean guest;

  /**
   * Converts dp to pixels with rounding; at density 3.0, dp(16) gives 48.
   */
  int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
  /**
   * Rows are centred vertically by default; callers that want top alignment override the gravity.
   */
  LinearLayout line(boolean vertical){LinearLayout l=new LinearLayout(this); l.setOrientation(vertical?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;}
  GradientDrawable bg(int c,int r){GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d;}
  /**
   * Text size is in sp, and the weight picks the bold or normal sans-serif face.
   */
  TextView styledText(String text,int sp,int color,boolean bold){TextView t=new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(color); t.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL)); t.setGravity(Gravity.CENTER_VERTICAL); return t;}
  /**
   * Primary pills get dark text on MINT and the rest get WHITE text on CARD, so the pill for the
   * active tab or filter stands out.
   */
  TextView pill(String text,boolean primary,View.OnClickListener act){TextView b=styledText(text,14,primary?BG:WHITE,true); b.setBackground(bg(primary?MINT:CARD,24)); b.setPadding(dp(15),dp(10),dp(15),dp(10)); b.setGravity(Gravity.CENTER); b.setOnClickListener(act); return b;}
  /**
   * add gives the child full width, wrap height and a top margin. stretch gives weight 1 with a
   * zero size along the parent's orientation, so the child takes whatever space its siblings
   * leave.
   */
  void add(LinearLayout parent,View child,int topDp){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.topMargin=dp(topDp); parent.addView(child,p);} void stretch(LinearLayout parent,View child){parent.addView(child,new LinearLayout.LayoutParams(parent.getOrientation()==LinearLayout.VERTICAL?-1:0,parent.getOrientation()==LinearLayout.VERTICAL?0:-2,1));}

  /**
   * Only a stored mode of exactly 1 selects home-only; any other stored value becomes automatic.
   * The session always starts aimed at LOCAL.
   */
  @Override public void onCreate(Bundle state){super.onCreate(state);getWindow().setStatusBarColor(BG);getWindow().setNavigationBarColor(BG);prefs=getSharedPreferences("access",MODE_PRIVATE);key=prefs.getString("key","");mode=prefs.getInt("mode",0)==1?1:0;active=LOCAL;root=line(true);root.setGravity(Gravity.TOP);root.setBackgroundColor(BG);int p=dp(16);root.setPadding(p,dp(14),p,dp(12));setContentView(root);
    // A stored Internet token restores a guest session aimed at PUBLIC. An activation link is
    // accepted only when nothing is stored and the link is https on PUBLIC with the ACTIVATE path
    // and a fragment of exactly 32 letters, digits, '_' or '-'. The intent data is then cleared so
    // the link is not replayed, and the account dialog opens over the login screen with the code
    // filled in.
    sessionToken=prefs.getString("internet","");guest=!sessionToken.isEmpty();if(!sessionToken.isEmpty())active=PUBLIC;Uri i=getIntent().getData();if(key.isEmpty()&&sessionToken.isEmpty()&&i!=null&&"https".equals(i.getScheme())&&PUBLIC.equals(i.getHost())&&ACTIVATE.equals(i.getPath())&&i.getFragment()!=null&&i.getFragment().matches("[A-Za-z0-9_-]{32}")){String c=i.getFragment();getIntent().setData(null);login();account(c);}else if(key.isEmpty()&&!guest)login();else load();}

  /**
   * The token to revoke is the session token or, for an administrator, the pairing token. It is
   * copied into a local before the fields are cleared, so the background POST of "{}" to /logout
   * still carries it; any failure there is ignored.
   */
  void logout(){String token=sessionToken.isEmpty()?prefs.getString("paired",""):sessionToken;prefs.edit().remove("paired").remove("device").apply();sessionToken="";active=LOCAL;if(!token.isEmpty())io.execute(()-> {try{internet("/logout",-1,0,new byte[]{'{','}'},token).disconnect();}catch (Exception ignored) {}});
    // Bumping epoch and navigation makes replies still in flight discard themselves. Catalogue,
    // folders and cached thumbnails are all dropped so the next account never sees this one's
    // data.
    prefs.edit().remove("internet").apply();epoch++;navigation++;key="";guest=false;tree=null;byId.clear();positions.clear();directory="";page=0;query="";filter="Todo";visible.clear();data=null;cache.evictAll();
    // The stored code is removed before login() shows the entry screen again.
    prefs.edit().remove("key").putBoolean("manual",true).apply();login();}
  /**
   * The code is trimmed and lower-cased before its 20-character check. The server judges it in
   * load, and load stores it only after /list succeeds.
   */
  void login(){guest=false;root.removeAllViews();root.setGravity(Gravity.CENTER_VERTICAL);add(root,styledText("F A M I L Y N A S     /     01",13,MINT,true),0);add(root,styledText("Tus recuerdos,\ndonde estés.",38,WHITE,true),18);add(root,pill("Entrar por Internet",true,v->account("")),14);add(root,styledText("Si eres invitado, entra por Internet. Para administrar el NAS, usa la Wi-Fi de casa y el código privado.",16,SOFT,false),14);EditText input=new EditText(this);input.setHint("Código de acceso");input.setHintTextColor(SOFT);input.setTextColor(WHITE);input.setBackground(bg(CARD,14));input.setPadding(dp(15),dp(14),dp(15),dp(14));input.setSingleLine();input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);add(root,input,24);add(root,pill("Abrir galería",true,v->{key=input.getText().toString().trim().toLowerCase(Locale.ROOT);if(key.length()!=20){input.setError("Se necesitan 20 caracteres");return;}((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(),0);load();}),12);}

  /**
   * Opens HTTPS to the relay with no proxy and no redirect following, and asks for identity
   * encoding so Range offsets match file bytes. When start is 0 or more a Range header is sent and
   * only 206 is accepted; otherwise only 200 is. Any other status disconnects and throws an
   * IOException whose message is the numeric code, such as "401", which callers compare against. A
   * non-null body turns the request into a fixed-length JSON POST.
   */
  HttpURLConnection internet(String path,long start,long end,byte[] body,String token)throws IOException{HttpURLConnection c=(HttpURLConnection)new URL("https://"+PUBLIC+path).openConnection(Proxy.NO_PROXY);c.setInstanceFollowRedirects(false);c.setConnectTimeout(12000);c.setReadTimeout(30000);c.setUseCaches(false);c.setRequestProperty("Accept-Encoding","identity");if(!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token);if(start>=0)c.setRequestProperty("Range","bytes="+start+"-"+end);if(body!=null){c.setRequestMethod("POST");c.setDoOutput(true);c.setFixedLengthStreamingMode(body.length);c.setRequestProperty("Content-Type","application/json");try(OutputStream o=c.getOutputStream()){o.write(body);}}int code=c.getResponseCode();if(code!=(start<0?200:206)){c.disconnect();throw new IOException(""+code);}return c;}
  /**
   * The positive button gets its listener after show(), which replaces AlertDialog's
   * dismiss-on-click, so a failed check leaves the dialog open with the error on the field.
   */
  void account(String initialCode){ScrollView scroll=new ScrollView(this);LinearLayout box=line(true);box.setPadding(dp(20),dp(8),dp(20),dp(16));scroll.addView(box);add(box,styledText("La primera vez, introduce el código del correo y elige una contraseña. Después solo necesitarás tu correo y contraseña.",15,SOFT,false),0);EditText email=field("Correo de la invitación");email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);add(box,email,10);EditText password=field("Contraseña · mínimo 15 caracteres");password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);add(box,password,10);EditText codeInput=field("Código · solo para activar");codeInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);codeInput.setText(initialCode);add(box,codeInput,10);TextView result=styledText("",14,PEACH,false);add(box,result,10);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("FamilyNAS por Internet").setView(scroll).setNegativeButton("Cancelar",null).setPositiveButton("Entrar",null).show();
    // Password length is counted in code points, so a character outside the BMP counts once; 15 to
    // 128 are accepted. The button stays disabled while /login runs so repeated taps can't send
    // twice. The token is read as JSON from the first reply line and applied only if the dialog is
    // still up and epoch unchanged. Saving it removes any stored home code and aims at PUBLIC. 429
    // and 401 get their own messages.
    int generation=epoch;dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String em=email.getText().toString().trim(),pw=password.getText().toString();String code=codeInput.getText().toString().trim();if(pw.codePointCount(0,pw.length())<15||pw.codePointCount(0,pw.length())>128){password.setError("Usa de 15 a 128 caracteres");return;}if(!em.contains("@")){email.setError("Revisa el correo");return;}v.setEnabled(false);result.setText("Conectando…");io.execute(()->{try{HttpURLConnection c=internet("/login",-1,0,new JSONObject().put("email",em).put("password",pw).put("code",code).toString().getBytes("UTF-8"),"");String token;try(BufferedReader r=new BufferedReader(new InputStreamReader(c.getInputStream(),"UTF-8"))){token=new JSONObject(r.readLine()).getString("token");}finally{c.disconnect();}runOnUiThread(()->{if(!dialog.isShowing()||generation!=epoch)return;dialog.dismiss();sessionToken=token;guest=true;key="";active=PUBLIC;prefs.edit().remove("key").putString("internet",token).apply();load();});}catch(Exception e){runOnUiThread(()->{v.setEnabled(true);result.setText("429".equals(e.getMessage())?"Demasiados intentos. Espera cinco minutos.":"401".equals(e.getMessage())?"Revisa los datos. Si ya activaste la cuenta, deja el código vacío.":"No se pudo conectar al servicio de Internet.");});}});});}

  void internetInvite(String prefill){LinearLayout box=line(true);int p=dp(20);box.setPadding(p,dp(10),p,dp(16));add(box,styledText("Acceso de lectura a todo Familia, incluidas las próximas subidas. Al renovar se cierran las sesiones anteriores. El código caduca en 24 horas.",15,SOFT,false),4);EditText email=field("Correo");email.setText(prefill);email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);add(box,email,8);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Invitar por Internet").setView(box).setNegativeButton("Cancelar",null).setPositiveButton("Preparar correo",null).show();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String value=email.getText().toString().trim().toLowerCase(Locale.ROOT);if(value.length()>254||value.contains("..")||!value.matches("[a-z0-9][a-z0-9._%+-]{0,63}@[a-z0-9.-]+[.][a-z]{2,63}")){email.setError("Revisa el correo");return;}dialog.dismiss();people("add",value,"",true);});}

  /**
   * The new epoch value is captured as generation, and both outcomes are applied only while it is
   * still current. The whole /list body is buffered before parsing. On success the entered code is
   * persisted, which is the point where a typed code becomes remembered. On failure, Internet
   * sessions are offered retry or logout, while home sessions get connection settings, retry and
   * code change, with a 401 read as a wrong code.
   */
  void load(){navigation++;tree=null;int generation=++epoch;root.removeAllViews();root.setGravity(Gravity.CENTER_VERTICAL);add(root,styledText(guest?"Comprobando invitación…":"Abriendo FamilyNAS…",22,MINT,true),0);if(guest)add(root,pill("Cambiar cuenta",false,v->logout()),18);io.execute(()->{try{HttpURLConnection c=request("/list",-1,0);ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[] b=new byte[32768];int n;while((n=in.read(b))!=-1)bytes.write(b,0,n);}JSONObject next=new JSONObject(bytes.toString("UTF-8"));runOnUiThread(()->{if(epoch!=generation)return;data=next;prefs.edit().putString("key",key).putBoolean("manual",false).apply();home();});}catch(Exception e){runOnUiThread(()->{if(epoch!=generation)return;root.removeAllViews();add(root,styledText("Sin conexión",27,WHITE,true),0);if(!sessionToken.isEmpty()){add(root,styledText("401".equals(e.getMessage())?"La sesión ha caducado o se ha retirado tu acceso.":"Comprueba la conexión a Internet.",16,SOFT,false),12);add(root,pill("Reintentar",true,v->load()),18);add(root,pill("Cerrar sesión",false,v->logout()),12);return;}add(root,styledText("401".equals(e.getMessage())?"Código incorrecto. Comprueba el código de la galería.":"Conéctate a la Wi-Fi de casa y vincula el móvil en Personas y acceso para entrar desde fuera.",16,SOFT,false),12);add(root,pill("Configurar conexión",false,v->connection()),16);add(root,pill("Reintentar",true,v->load()),20);add(root,pill("Cambiar código",false,v->login()),12);});}});}
  /**
   * Choosing an option points active back at LOCAL and reloads, so the next request tries the home
   * network first.
   */
  void connection(){new AlertDialog.Builder(this).setTitle("Conexión").setSingleChoiceItems(new String[]{"Automática · casa e Internet","Solo Wi-Fi de casa"},mode,(d,which)->{mode=which;active=LOCAL;prefs.edit().putInt("mode",mode).apply();d.dismiss();load();}).setNegativeButton("Cancelar",null).show();}
  /**
   * Guests only get read-only information and a way out, which runs logout.
   */
  void menu(){if(guest){new AlertDialog.Builder(this).setTitle("FamilyNAS 1.8").setMessage("Solo lectura · Familia\nInternet").setNegativeButton("Cerrar",null).setPositiveButton("Salir",(d,i)->logout()).show();return;}
    // The middle entry's label shows the transport that last answered. Forgetting the code asks
    // for confirmation before logout.
    new AlertDialog.Builder(this).setTitle("FamilyNAS 1.8").setItems(new String[]{"Personas y acceso · Internet","Conexión · "+(active.equals(LOCAL)?"En casa":"Internet"),"Olvidar código"},(d,i)->{if(i==0)people("list","","",true);else if(i==1)connection();else{new AlertDialog.Builder(this).setMessage("¿Olvidar el código en este móvil?").setPositiveButton("Olvidar",(x,y)->logout()).setNegativeButton("Cancelar",null).show();}}).show();}

  /**
   * Account management works only with a home code, and only while the home network is reachable,
   * since open refuses any host but LOCAL. "list" issues a GET to /accounts; other actions POST
   * the action and address. A "pair" reply carries a device name and token, which are saved along
   * with automatic mode before the list is shown again. Other replies carry "guests". Removing the
   * device saved as this phone also forgets the pairing, and "add" opens the mail with the code
   * the server returned.
   */
  void people(String action,String email,String code,boolean view){if(guest||key.isEmpty())return;if(active.equals(PUBLIC)){Toast.makeText(this,"Para administrar, vuelve al Wi-Fi de casa y pulsa Actualizar.",Toast.LENGTH_LONG).show();return;}int generation=epoch;io.execute(()->{try{byte[] data=action.equals("list")?null:new JSONObject().put("action",action).put("email",email).toString().getBytes("UTF-8");HttpURLConnection c=open(active,"/accounts",-1,0,data);ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1)bytes.write(b,0,n);}JSONObject result=new JSONObject(bytes.toString("UTF-8"));if(action.equals("pair")){String deviceName=result.getString("device"),pairedToken=result.getString("token");runOnUiThread(()->{if(guest||epoch!=generation)return;mode=0;prefs.edit().putString("paired",pairedToken).putString("device",deviceName).putInt("mode",0).apply();Toast.makeText(this,"Móvil vinculado durante 90 días. Conexión automática.",Toast.LENGTH_LONG).show();people("list","","",true);});return;}JSONArray next=result.getJSONArray("guests");runOnUiThread(()->{if(isFinishing()||isDestroyed()||guest||epoch!=generation)return;if(view&&action.equals("remove")&&email.equals(prefs.getString("device","")))prefs.edit().remove("device").remove("paired").apply();showPeople(next,view);if(action.equals("add"))mail(email,view?result.optString("code"):code,view);if(action.equals("remove"))Toast.makeText(this,"Acceso retirado en FamilyNAS",Toast.LENGTH_LONG).show();});}catch(Exception e){runOnUiThread(()->Toast.makeText(this,"No se pudo confirmar el cambio. Vuelve a abrir Personas y acceso.",Toast.LENGTH_LONG).show());}});}
  /**
   * The dialog is created before its rows so their handlers can dismiss it. The pairing option
   * appears only when view is true.
   */
  void showPeople(JSONArray guests,boolean view){ScrollView scroll=new ScrollView(this);LinearLayout box=line(true);box.setPadding(dp(20),dp(4),dp(20),dp(16));scroll.addView(box);add(box,styledText("Los invitados pueden ver todo Familia, incluidas las próximas subidas. No tienen acceso a Privado.",15,SOFT,false),8);AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Acceso por Internet").setView(scroll).setNegativeButton("Cerrar",null).create();if(view)add(box,pill("Vincular este móvil · 90 días",false,v->{dialog.dismiss();people("pair","","",true);}),12);add(box,pill("＋  Invitar por correo",true,v->{dialog.dismiss();internetInvite("");}),16);add(box,styledText(guests.length()==0?"Aún no has invitado a nadie.":"PERSONAS   ·   "+guests.length(),13,MINT,true),24);
    // When view is true, addresses ending in "@personal.invalid" are shown as paired phones,
    // labelled by characters 6 to 13 of the address, and the one matching the saved device becomes
    // "Este móvil". Status "Activo" is drawn in MINT and any other status in PEACH. Paired phones
    // can only be removed; other guests can also get a fresh invitation. Removal asks for
    // confirmation first.
    for(int i=0;i<guests.length();i++){JSONObject g=guests.optJSONObject(i);String email=g.optString("email");String status=g.optString("status");LinearLayout row=line(true);row.setBackground(bg(CARD,14));row.setPadding(dp(14),dp(14),dp(14),dp(14));boolean personal=view&&email.endsWith("@personal.invalid");String name=personal?(email.equals(prefs.getString("device",""))?"Este móvil":"Móvil personal")+" · "+email.substring(6,14):email;add(row,styledText(name,15,WHITE,true),0);add(row,styledText(status+"   ·   Solo lectura   ›",13,status.equals("Activo")?MINT:PEACH,false),6);row.setOnClickListener(v->new AlertDialog.Builder(this).setTitle(name).setItems(personal?new String[]{"Retirar acceso"}:new String[]{"Preparar otro correo","Retirar acceso"},(d,which)->{if(which==0&&!personal){dialog.dismiss();internetInvite(email);}else new AlertDialog.Builder(this).setTitle("¿Retirar el acceso?").setMessage("Se cerrarán las sesiones de Internet de esta cuenta.").setNegativeButton("Cancelar",null).setPositiveButton("Retirar",(x,y)->{dialog.dismiss();people("remove",email,"",view);}).show();}).show());add(box,row,10);}dialog.show();}
  /**
   * Single-line input with a hint; callers set the input type.
   */
  EditText field(String label){EditText e=new EditText(this);e.setSingleLine();e.setTextSize(15);e.setTextColor(WHITE);e.setHintTextColor(SOFT);e.setHint(label);return e;}
  /**
   * The activation link puts the code in the URL fragment in the same form onCreate accepts, and
   * the code also appears on its own for manual entry. Subject and body are URI-encoded into a
   * mailto, keeping '@' literal in the address. With no mail app installed, the same text is shown
   * in a dialog with a copy-to-clipboard button.
   */
  void mail(String email,String code,boolean view){String text="Hola,\n\nTe invito a ver Familia en FamilyNAS. No reenvíes este correo. El acceso inicial caduca en 24 horas.\n\n1. Instala la aplicación en Android desde https://"+PUBLIC+APP+"\n\n2. Abre este enlace en el móvil para activar tu cuenta.\nhttps://"+PUBLIC+ACTIVATE+"#"+code+"\n\nSi no se abre la app, pulsa Entrar por Internet y pega este código de un solo uso\n"+code+"\n\n3. Usa "+email+" y elige una contraseña de 15 caracteres o más. En futuros inicios deja el código vacío.\n";Intent mail=new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:"+Uri.encode(email,"@")+"?subject="+Uri.encode("Tu invitación a FamilyNAS")+"&body="+Uri.encode(text)));try{startActivity(mail);}catch(ActivityNotFoundException e){new AlertDialog.Builder(this).setTitle("Invitación autorizada").setMessage(text).setPositiveButton("Copiar texto",(d,i)->((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("FamilyNAS",text))).setNegativeButton("Cerrar",null).show();}}
  /**
   * grid is set to null so onConfigurationChanged never touches a grid from an earlier screen, and
   * navigation is bumped so folder replies for the old screen are dropped.
   */
  void home(){navigation++;grid=null;root.removeAllViews();root.setGravity(Gravity.TOP);LinearLayout top=line(false);stretch(top,styledText("FamilyNAS",27,WHITE,true));top.addView(pill("Actualizar",false,v->load()));top.addView(pill("⋮",false,v->menu()));add(root,top,0);status=styledText("",14,MINT,false);add(root,status,5);body=line(true);body.setGravity(Gravity.TOP);stretch(root,body);tabs=line(false);
    // Tab order differs from page numbers: Galería 0, Carpetas 3, Álbumes 1, Vídeos 2. Labels are
    // picked by the child count, which equals i as each tab is added. Any tap on Carpetas clears
    // the tree so folders are fetched again, and tapping it while already there also returns to
    // the root. Changing tab resets search and filter.
    String[] names={"Galería","Carpetas","Álbumes","Vídeos"};int[] pages={0,3,1,2};for(int i=0;i<4;i++){int target=pages[i];TextView tab=pill(names[tabs.getChildCount()],target==page,v->{if(target==3){if(page==3)directory="";tree=null;}page=target;query="";filter="Todo";home();});tab.setPadding(dp(1),dp(13),dp(1),dp(13));tab.setTextSize(getResources().getConfiguration().screenWidthDp<360?12:13);tab.setSingleLine();stretch(tabs,tab);}add(root,tabs,10);
    // Pages 1 and 2 share groups(), which reads the page to choose its mode.
    if(page==0)gallery();else if(page==3)folders();else groups();}
  /**
   * In the folder view, back climbs one level: "a/b/c" becomes "a/b", and "a" becomes root because
   * lastIndexOf gives -1, which is clamped to 0. At the root, back returns to the gallery.
   * Elsewhere, and before the catalogue loads, the default behaviour applies.
   */
  @Override public void onBackPressed(){if(page==3&&data!=null&&tabs!=null&&tabs.isAttachedToWindow()){if(directory.isEmpty()){page=0;home();return;}browse(directory.substring(0,Math.max(0,directory.lastIndexOf('/'))));return;}super.onBackPressed();}
  /**
   * An existing tree is reused without a network call. A reply without a root array under the
   * empty key counts as a failure. The result is applied only if no screen change happened, the
   * folder tab is still open and a catalogue exists; then byId is rebuilt from the catalogue items
   * so entries can be matched by id.
   */
  void folders(){if(tree!=null){browse(directory);return;}int generation=++navigation;status.setText("Leyendo las carpetas de Familia…");io.execute(()->{try{HttpURLConnection c=request("/folders",-1,0);ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[] b=new byte[32768];int n;while((n=in.read(b))!=-1)bytes.write(b,0,n);}JSONObject next=new JSONObject(bytes.toString("UTF-8"));if(next.optJSONArray("")==null)throw new IOException();runOnUiThread(()->{if(navigation!=generation||page!=3||data==null)return;tree=next;byId.clear();JSONArray known=data.optJSONArray("items");for(int i=0;i<known.length();i++){JSONObject item=known.optJSONObject(i);byId.put(item.optInt("id"),item);}browse(directory);});}catch(Exception e){runOnUiThread(()->{if(navigation!=generation)return;status.setText("No se pudieron leer las carpetas");add(body,pill("Reintentar",true,v->{body.removeAllViews();folders();}),24);});}});}
  /**
   * An unknown path falls back to the root. navigation is bumped so thumbnail loads queued for the
   * previous listing give up. For "Familia/a/b" the crumbs are Familia for the root, a for "a" and
   * b for "a/b". accumulated grows only after the first part, so the first crumb always targets
   * the root, and the crumb equal to the current path is highlighted.
   */
  void browse(String path){if(tree==null)return;((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(),0);String current=tree.has(path)?path:"";directory=current;int generation=++navigation;body.removeAllViews();visible.clear();HorizontalScrollView crumbs=new HorizontalScrollView(this);crumbs.setHorizontalScrollBarEnabled(false);LinearLayout line=line(false);crumbs.addView(line);add(body,crumbs,12);String accumulated="",shown="Familia"+(current.isEmpty()?"":"/"+current);for(String part:shown.split("/")){if(line.getChildCount()>0){line.addView(styledText("  ›  ",21,SOFT,false));accumulated+=(accumulated.isEmpty()?"":"/")+part;}String target=accumulated;line.addView(pill(part,current.equals(accumulated),v->browse(target)));}
    // Scrolling is posted so it runs after layout, keeping the deepest crumb in view.
    crumbs.post(()->crumbs.fullScroll(View.FOCUS_RIGHT));JSONArray entries=tree.optJSONArray(current);EditText search=new EditText(this);search.setHint("Buscar en esta carpeta");search.setHintTextColor(SOFT);search.setTextColor(WHITE);search.setTextSize(15);search.setSingleLine();search.setBackground(bg(CARD,14));search.setPadding(dp(14),dp(10),dp(14),dp(10));add(body,search,12);TextView empty=styledText("",16,SOFT,false);empty.setGravity(Gravity.CENTER);empty.setPadding(0,dp(36),0,0);add(body,empty,0);
    ListView list=new ListView(this);list.setDivider(new ColorDrawable(-14535365));list.setDividerHeight(dp(1));list.setSelector(new ColorDrawable(574947259));stretch(body,list);
    // rows holds the entries that match the search; viewers runs parallel to it, holding each
    // row's index in visible, or -1 when it can't be opened in the viewer. getView builds a new
    // row every time. Folders get a two-rectangle icon. Files show their upper-cased extension, or
    // "FILE" when it is longer than 5 characters; a name without a dot yields the whole name. A
    // preview is added only for ready catalogue items, and a cache miss loads the thumbnail only
    // if the row is still attached, the listing unchanged and the pool running.
    ArrayList<JSONObject> rows=new ArrayList<>();ArrayList<Integer> viewers=new ArrayList<>();BaseAdapter adapter=new BaseAdapter(){public int getCount(){return rows.size();}public Object getItem(int i){return rows.get(i);}public long getItemId(int i){return i;}public View getView(int i,View v,ViewGroup p){JSONObject row=rows.get(i);boolean folder="folder".equals(row.optString("kind"));String name=row.optString("name");int id=row.optInt("id");LinearLayout item=line(false);item.setPadding(0,dp(10),0,dp(10));FrameLayout icon=new FrameLayout(Galeria.this);icon.setBackground(bg(CARD,12));icon.setClipToOutline(true);item.addView(icon,dp(52),dp(52));if(folder){View back=new View(Galeria.this);back.setBackground(bg(-2516898,3));FrameLayout.LayoutParams backParams=new FrameLayout.LayoutParams(dp(14),dp(10));backParams.setMargins(dp(11),dp(14),0,0);icon.addView(back,backParams);View front=new View(Galeria.this);front.setBackground(bg(PEACH,4));FrameLayout.LayoutParams frontParams=new FrameLayout.LayoutParams(dp(30),dp(20));frontParams.setMargins(dp(11),dp(18),0,0);icon.addView(front,frontParams);}else{String ext=name.substring(name.lastIndexOf('.')+1).toUpperCase(Locale.ROOT);TextView extLabel=styledText(ext.length()>5?"FILE":ext,11,MINT,true);extLabel.setGravity(Gravity.CENTER);icon.addView(extLabel,-1,-1);JSONObject known=byId.get(id);if(known!=null&&known.optBoolean("ready")){ImageView preview=new ImageView(Galeria.this);preview.setScaleType(ImageView.ScaleType.CENTER_CROP);icon.addView(preview,-1,-1);Bitmap cached=cache.get(id);if(cached!=null)preview.setImageBitmap(cached);else preview.post(()->{if(preview.isAttachedToWindow()&&navigation==generation&&!io.isShutdown())io.execute(()->{try{Bitmap loaded=image("/thumb/"+id,1);if(loaded!=null){cache.put(id,loaded);runOnUiThread(()->{if(navigation==generation)preview.setImageBitmap(loaded);});}}catch(Exception ignored){}});});}}
    // The subtitle reads "Vacía", "1 elemento" or "n elementos" for folders, and size plus day for
    // files. Scroll position is saved only while the search is empty, so a filtered position never
    // overwrites it. The info dialog treats id 0 as not yet indexed. refresh matches accent-free
    // names, adds photos and videos to visible in listing order so Anterior and Siguiente walk
    // this folder, and restores the saved scroll only with an empty filter. It runs on every
    // keystroke.
    LinearLayout text=line(true);text.setPadding(dp(12),0,dp(6),0);TextView title=styledText(name,15,WHITE,true);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.MIDDLE);add(text,title,0);int count=row.optInt("count");String sub=folder?(count==0?"Vacía":count+(count==1?" elemento":" elementos")):Formatter.formatShortFileSize(Galeria.this,row.optLong("size"))+"   ·   "+row.optString("day");add(text,styledText(sub,12,SOFT,false),4);stretch(item,text);item.addView(styledText(folder?"›":"video".equals(row.optString("kind"))?"▶":"",folder?24:15,folder?SOFT:MINT,true));return item;}};list.setAdapter(adapter);list.setOnItemClickListener(new GaleriaBrowseClick(this,rows,search,current,list,viewers));Runnable refresh=new Runnable(){public void run(){rows.clear();visible.clear();viewers.clear();String filter=norm(search.getText().toString());int folderCount=0;for(int i=0;i<entries.length();i++){JSONObject row=entries.optJSONObject(i);if(!norm(row.optString("name")).contains(filter))continue;rows.add(row);if("folder".equals(row.optString("kind")))folderCount++;JSONObject known=byId.get(row.optInt("id"));if(known!=null&&("foto".equals(known.optString("kind"))||"video".equals(known.optString("kind")))){viewers.add(visible.size());visible.add(known);}else viewers.add(-1);}int files=rows.size()-folderCount;status.setText(folderCount+(folderCount==1?" carpeta":" carpetas")+"   ·   "+files+(files==1?" archivo":" archivos")+"   ·   Solo lectura");empty.setVisibility(rows.isEmpty()?View.VISIBLE:View.GONE);empty.setText(filter.isEmpty()?"Esta carpeta está vacía":"Sin coincidencias");adapter.notifyDataSetChanged();list.setSelection(filter.isEmpty()?positions.getOrDefault(current,0):0);}};search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){refresh.run();}public void afterTextChanged(Editable s){}});refresh.run();}
  void onBrowseItemClick(ArrayList<JSONObject> rows,EditText search,String current,ListView list,ArrayList<Integer> viewers,AdapterView<?> parent,View clicked,int index,long id){JSONObject row=rows.get(index);String name=row.optString("name");if(search.length()==0)positions.put(current,list.getFirstVisiblePosition());if("folder".equals(row.optString("kind")))browse(current.isEmpty()?name:current+"/"+name);else{int viewerIndex=viewers.get(index);if(viewerIndex>=0)show(viewerIndex);else new AlertDialog.Builder(this).setTitle(name).setMessage("Familia/"+(current.isEmpty()?"":current+"/")+name+"\n\n"+Formatter.formatFileSize(this,row.optLong("size"))+"\n"+(row.optInt("id",0)==0?"Sin vista previa. Si acaba de llegar, actualiza después de la indexación.":"Abre este documento desde la carpeta de red.")).setPositiveButton("Cerrar",null).show();}}

  /**
   * The search box starts with query so the typed text survives the home() rebuild triggered by a
   * filter change.
   */
  void gallery(){EditText search=new EditText(this);search.setHint("Buscar tema, fecha o archivo");search.setSingleLine();search.setTextSize(15);search.setBackground(bg(CARD,14));search.setPadding(dp(14),dp(10),dp(14),dp(10));search.setHintTextColor(SOFT);search.setTextColor(WHITE);search.setText(query);add(body,search,14);HorizontalScrollView filterScroll=new HorizontalScrollView(this);filterScroll.setHorizontalScrollBarEnabled(false);LinearLayout filters=line(false);filterScroll.addView(filters);add(body,filterScroll,10);
    // A filter tap saves the current search into query before rebuilding, because home() discards
    // the text field.
    String[] options={"Todo","Fotos","Clips","Pendientes","Duplicados"};for(String option:options){filters.addView(pill(option,filter.equals(option),v->{filter=option;query=search.getText().toString();home();}));filters.addView(new Space(this),dp(6),1);}
    // Cells are square: with a 1080 px parent, 3 columns and dp(4)=12, each is (1080-24)/3 = 352
    // px. Videos are labelled with their duration; other items show the day from its sixth
    // character on, with '-' turned into '/', so YYYY-MM-DD appears as MM/DD. Items that are not
    // ready show "Documento" or "Procesando" instead of loading a thumbnail. Grid positions are
    // indexes into visible, which is what show() expects.
    body.addView(new Space(this),1,dp(12));grid=new GridView(this);grid.setNumColumns(columns());grid.setHorizontalSpacing(dp(4));grid.setVerticalSpacing(dp(4));grid.setSelector(new ColorDrawable(0));stretch(body,grid);grid.setAdapter(new BaseAdapter(){public int getCount(){return visible.size();}public Object getItem(int i){return visible.get(i);}public long getItemId(int i){return visible.get(i).optInt("id");}public View getView(int i,View v,ViewGroup p){JSONObject media=visible.get(i);int id=media.optInt("id");int cellSize=(p.getWidth()-dp(4)*(columns()-1))/columns();FrameLayout cell=new FrameLayout(Galeria.this);cell.setLayoutParams(new AbsListView.LayoutParams(-1,Math.max(1,cellSize)));cell.setBackground(bg(CARD,9));cell.setClipToOutline(true);ImageView preview=new ImageView(Galeria.this);preview.setScaleType(ImageView.ScaleType.CENTER_CROP);preview.setContentDescription(media.optString("name"));cell.addView(preview,-1,-1);TextView label=styledText(media.optString("kind").equals("video")?"▶ "+duration(media.optInt("sec")):media.optString("day").substring(5).replace('-','/'),11,WHITE,true);label.setPadding(dp(6),dp(3),dp(6),dp(3));label.setBackground(bg(-1727655399,6));cell.addView(label,new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.RIGHT));Bitmap cached=cache.get(id);if(cached!=null)preview.setImageBitmap(cached);else if(media.optBoolean("ready")){int generation=epoch;io.execute(()->{if(!preview.isAttachedToWindow()&&generation!=epoch)return;try{Bitmap loaded=image("/thumb/"+id,1);if(loaded!=null){cache.put(id,loaded);runOnUiThread(()->preview.setImageBitmap(loaded));}}catch(Exception ignored){}});}else{TextView pending=styledText(media.optString("kind").equals("documento")?"Documento":"Procesando",12,SOFT,false);pending.setGravity(Gravity.CENTER);cell.addView(pending,-1,-1);}return cell;}});grid.setOnItemClickListener((p,v,i,id)->show(i));search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){}public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();refresh();}});refresh();}
  /**
   * One column per 125 dp, never fewer than 3: 411 dp gives 3 and 800 dp gives 6.
   */
  int columns(){return Math.max(3,getResources().getConfiguration().screenWidthDp/125);}
  /**
   * Only the column count is updated here; cell sizes follow because getView measures them from
   * the parent's width.
   */
  @Override public void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);if(grid!=null)grid.setNumColumns(columns());}
  /**
   * Minutes are not folded into hours: 125 gives "2:05" and 3725 gives "62:05".
   */
  String duration(int s){return String.format(Locale.ROOT,"%d:%02d",s/60,s%60);}
  /**
   * Lower-cases, decomposes to NFD and strips combining marks, so "Vídeo" and "video" compare
   * equal.
   */
  String norm(String s){return Normalizer.normalize(s.toLowerCase(Locale.ROOT),Normalizer.Form.NFD).replaceAll("\\p{M}","");}
  /**
   * The query must appear in the normalized name, day, category and tags joined together. The
   * filter then narrows results to photos, clips, category "Pendiente" or items flagged dup. Ready
   * items are sorted first; because Collections.sort is stable, catalogue order is kept within
   * each group. Grid and status must already exist, which gallery() ensures.
   */
  void refresh(){visible.clear();JSONArray items=data.optJSONArray("items");int photos=0,videos=0;for(int i=0;i<items.length();i++){JSONObject o=items.optJSONObject(i);String kind=o.optString("kind");String text=norm(o.optString("name")+" "+o.optString("day")+" "+o.optString("cat")+" "+o.optString("tags"));if(!text.contains(norm(query))||(filter.equals("Fotos")&&!kind.equals("foto"))||(filter.equals("Clips")&&!kind.equals("video"))||(filter.equals("Pendientes")&&!o.optString("cat").equals("Pendiente"))||(filter.equals("Duplicados")&&!o.optBoolean("dup")))continue;visible.add(o);if(kind.equals("foto"))photos++;if(kind.equals("video"))videos++;}Collections.sort(visible,(a,b)->Boolean.compare(b.optBoolean("ready"),a.optBoolean("ready")));status.setText(visible.isEmpty()?"Sin resultados":photos+" fotos    ·    "+videos+" vídeos    ·    "+(active.equals(LOCAL)?"En casa":"Internet"));((BaseAdapter)grid.getAdapter()).notifyDataSetChanged();}

  /**
   * Page 2 adds the montage targets and a readiness badge per topic; page 1 lists the same groups
   * plainly.
   */
  void groups(){boolean montage=page==2;status.setText(montage?"Ideas para montar un vídeo":"Colecciones por tema");ScrollView scroll=new ScrollView(this);LinearLayout list=line(true);scroll.addView(list);stretch(body,scroll);if(montage)add(list,styledText("Objetivo por tema    20 fotos, 3 clips con 60 s o 10 fotos con 30 s de vídeo. Sin duplicados.",14,SOFT,false),16);JSONArray groups=data.optJSONArray("groups");if(groups.length()==0)add(list,styledText("Las colecciones aparecerán tras la revisión visual.",16,SOFT,false),40);
    // Progress is the best of three goals, capped at 100: 5% per photo (20 photos), the lesser of
    // 3 clips and 60 s, or the lesser of 10 photos and 30 s. For 8 photos, 2 clips and 45 s this
    // gives max(40, min(66, 75), min(80, 150)) = 80. Tapping a card opens the gallery with the
    // topic as search.
    for(int i=0;i<groups.length();i++){JSONObject g=groups.optJSONObject(i);String topic=g.optString("topic");int photos=g.optInt("photos"),videos=g.optInt("videos"),seconds=g.optInt("seconds");boolean ready=g.optBoolean("ok");LinearLayout card=line(true);card.setBackground(bg(CARD,18));card.setPadding(dp(18),dp(16),dp(18),dp(16));if(montage)add(card,styledText(ready?"MATERIAL SUFICIENTE":"EN PROGRESO",11,ready?MINT:PEACH,true),0);add(card,styledText(topic,22,WHITE,true),3);add(card,styledText(photos+" fotos   ·   "+videos+" clips   ·   "+duration(seconds),14,SOFT,false),5);if(montage){ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);bar.setProgressTintList(ColorStateList.valueOf(ready?MINT:PEACH));int progress=Math.min(100,Math.max(photos*5,Math.max(Math.min(videos*100/3,seconds*100/60),Math.min(photos*10,seconds*100/30))));bar.setProgress(progress);add(card,bar,10);}card.setOnClickListener(v->{page=0;filter="Todo";query=topic;home();});add(list,card,12);}}

  // Full-size media goes through a temporary file so it can be downsampled and rotated from its EXIF data.
  Bitmap image(String path,int sample)throws IOException{BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=sample;if(path.startsWith("/media/")){File temp=File.createTempFile("vista-",".img",getCacheDir());try{try(InputStream in=request(path,-1,0).getInputStream();FileOutputStream out=new FileOutputStream(temp)){byte[] b=new byte[65536];int n;while((n=in.read(b))!=-1)out.write(b,0,n);}String file=temp.getAbsolutePath();options.inJustDecodeBounds=true;options.inSampleSize=1;BitmapFactory.decodeFile(file,options);while(Math.max(options.outWidth,options.outHeight)/options.inSampleSize>2800)options.inSampleSize*=2;options.inJustDecodeBounds=false;
    // The sample size starts at 1 for full media and doubles while the longest side over the
    // sample exceeds 2800, so the sample passed in is not used here: 6000x4000 goes to 2 (3000)
    // and then 4 (1500). Only EXIF rotations of 90, 180 and 270 are applied; other values return
    // the bitmap as decoded. The temporary file is deleted in every case.
    Bitmap b=BitmapFactory.decodeFile(file,options);if(b==null)return null;int o=1;try{o=new ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}catch(IOException ignored){}if(o!=ExifInterface.ORIENTATION_ROTATE_90&&o!=ExifInterface.ORIENTATION_ROTATE_270&&o!=ExifInterface.ORIENTATION_ROTATE_180)return b;Matrix m=new Matrix();m.postRotate(o==ExifInterface.ORIENTATION_ROTATE_90?90:o==ExifInterface.ORIENTATION_ROTATE_270?270:180);return Bitmap.createBitmap(b,0,0,b.getWidth(),b.getHeight(),m,true);}finally{temp.delete();}}
    // Other paths, such as thumbnails, are decoded straight from the stream with the caller's
    // sample size; undecodable data gives null.
    try(InputStream stream=request(path,-1,0).getInputStream()){return BitmapFactory.decodeStream(stream,null,options);}}

  // Paired phones away from home fall back to the Internet relay with their pairing token.
  HttpURLConnection request(String path,long start,long end)throws IOException{if(!sessionToken.isEmpty())return internet(path,start,end,null,sessionToken);if(guest)throw new IOException("401");String paired=prefs.getString("paired","");if(mode==0&&!paired.isEmpty()&&active.equals(PUBLIC)&&!path.equals("/list")){try{return internet(path,start,end,null,paired);}catch(IOException ignored){}}
    // A failed home attempt is rethrown when the mode is home-only, when there is no pairing, or
    // when the NAS itself answered 401, 404 or 416. Otherwise the same request goes to the relay
    // with the pairing token, and active becomes PUBLIC, so later requests other than /list try
    // the relay first.
    try{return open(LOCAL,path,start,end);}catch(IOException e){if(mode!=0||paired.isEmpty()||"401".equals(e.getMessage())||"404".equals(e.getMessage())||"416".equals(e.getMessage()))throw e;HttpURLConnection c=internet(path,start,end,null,paired);active=PUBLIC;return c;}}
  /**
   * Convenience form for GET and range requests to the home host.
   */
  HttpURLConnection open(String location,String path,long start,long end)throws IOException{return open(location,path,start,end,null);}
  /**
   * Throws "403" for any host but LOCAL, for guests or without a code, so Internet accounts never
   * reach the NAS directly. The home code is sent as a bearer token over HTTPS on port 8743, with
   * the same 200/206 rule as internet(). Success sets active back to LOCAL.
   */
  HttpURLConnection open(String location,String path,long start,long end,byte[] body)throws IOException{if(!location.equals(LOCAL)||guest||key.isEmpty())throw new IOException("403");HttpsURLConnection c=(HttpsURLConnection)new URL("https://"+LOCAL+":8743"+path).openConnection(Proxy.NO_PROXY);c.setInstanceFollowRedirects(false);c.setConnectTimeout(location.equals(LOCAL)?2400:8500);c.setReadTimeout(22000);c.setUseCaches(false);c.setRequestProperty("Authorization","Bearer "+key);c.setRequestProperty("Accept-Encoding","identity");if(body!=null){c.setRequestMethod("POST");c.setDoOutput(true);c.setFixedLengthStreamingMode(body.length);c.setRequestProperty("Content-Type","application/json");try(OutputStream write=c.getOutputStream()){write.write(body);}}if(start>=0)c.setRequestProperty("Range","bytes="+start+"-"+end);int code=c.getResponseCode();if(code!=(start<0?200:206)){c.disconnect();throw new IOException(""+code);}active=location;return c;}
  /**
   * Opens the viewer in streaming mode at automatic quality.
   */
  void show(int index){show(index,false);}
  void show(int index,boolean full){show(index,full,false);}
  /**
   * An out-of-range index does nothing, which is why Anterior and Siguiente at either end are
   * harmless. Videos go to player through /original/ or /auto/. Photos first show the cached
   * thumbnail, then load the full image and fall back to a fresh thumbnail if decoding gives null;
   * the result is applied only while the dialog is open. A tap toggles 2x zoom.
   */
  void show(int index,boolean full,boolean original){if(index<0||index>=visible.size())return;if(viewer!=null)viewer.dismiss();JSONObject media=visible.get(index);int id=media.optInt("id");Dialog dialog=new Dialog(this,android.R.style.Theme_Material_NoActionBar);viewer=dialog;LinearLayout layout=line(true);layout.setBackgroundColor(-16380912);layout.setPadding(dp(12),dp(10),dp(12),dp(12));LinearLayout top=line(false);stretch(top,styledText(media.optString("day"),17,WHITE,true));top.addView(pill("Cerrar",false,v->dialog.dismiss()));add(layout,top,0);FrameLayout stage=new FrameLayout(this);stretch(layout,stage);TextView loading=styledText("Abriendo…",15,SOFT,false);loading.setGravity(Gravity.CENTER);stage.addView(loading,-1,-1);String photoPath="/media/"+id;if(media.optString("kind").equals("video"))player(stage,(original?"/original/":"/auto/")+id,loading,dialog,top,index,full,original);else if(media.optString("kind").equals("foto")){ImageView photo=new ImageView(this);photo.setImageBitmap(cache.get(id));stage.addView(photo,-1,-1);photo.setOnClickListener(v->{float next=photo.getScaleX()==1?2:1;photo.setScaleX(next);photo.setScaleY(next);});io.execute(new GaleriaShowRunnable(this,photoPath,id,dialog,loading,photo));}else loading.setText("Documento del catálogo. Ábrelo desde la carpeta de red.");add(layout,styledText(media.optString("name"),14,WHITE,true),6);add(layout,styledText(media.optString("cat")+"  ·  "+media.optString("tags").replaceAll("[\\[\\]\"]","").replace(",", " · "),13,MINT,false),7);LinearLayout nav=line(false);stretch(nav,pill("Anterior",false,v->show(index-1)));TextView count=styledText((index+1)+" / "+visible.size(),14,SOFT,true);count.setGravity(Gravity.CENTER);stretch(nav,count);stretch(nav,pill("Siguiente",false,v->show(index+1)));add(layout,nav,12);dialog.setContentView(layout);dialog.show();}
  void loadPhoto(String photoPath,int id,Dialog dialog,TextView loading,ImageView photo){try{Bitmap wide=image(photoPath,2);Bitmap best=wide!=null?wide:image("/thumb/"+id,1);runOnUiThread(()->{if(dialog.isShowing()){loading.setText("");photo.setImageBitmap(best);}});}catch(Exception e){runOnUiThread(()->loading.setText("No se pudo cargar la imagen"));}}
  /**
   * From API 30 the inset controller hides or shows the system bars, which return briefly on
   * swipe; older versions use the immersive-sticky visibility flags.
   */
  void immersive(Window window,boolean on){if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){window.setDecorFitsSystemWindows(!on);WindowInsetsController controller=window.getInsetsController();if(controller!=null){controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);if(on)controller.hide(WindowInsets.Type.systemBars());else controller.show(WindowInsets.Type.systemBars());}}else window.getDecorView().setSystemUiVisibility(on?View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE:View.SYSTEM_UI_FLAG_VISIBLE);}

  /**
   * The surface starts at 1x1 until fit sizes it. Loading starts once, on the first
   * surfaceCreated, on a plain thread because getSize and priming block on the network. The
   * preload button goes at index 1 of the top bar, and child 0 becomes the quality selector. fit
   * scales the video into the stage minus the controls height: 1920x1080 in 1000x700 with 150 px
   * of controls leaves 550, scale 0.509, giving 978x550. When expanded, controls hide after 3200
   * ms of playback. Back exits fullscreen first. Dismissing closes the source and releases the
   * player off the UI thread.
   */
  void player(FrameLayout stage,String path,TextView loading,Dialog dialog,LinearLayout top,int index,boolean full,boolean original){SurfaceView surface=new SurfaceView(this);stage.addView(surface,new FrameLayout.LayoutParams(1,1,Gravity.CENTER));MediaPlayer player=new MediaPlayer();Source source=new Source(path);Handler clock=new Handler(Looper.getMainLooper());boolean[] started={false},ready={false};LinearLayout controls=line(false);controls.setBackgroundColor(-1157097959);TextView play=pill("Pausa",false,null);controls.addView(play);SeekBar seek=new SeekBar(this);stretch(controls,seek);TextView time=styledText("0:00",12,WHITE,false);controls.addView(time);ExpandButton expandButton=new ExpandButton();controls.addView(expandButton,dp(48),dp(48));time.setPadding(dp(4),0,dp(6),0);time.setSingleLine();controls.setClickable(true);surface.setKeepScreenOn(true);controls.setVisibility(View.INVISIBLE);stage.addView(controls,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));top.addView(pill(full?"Ver ya":"Precargar",false,v->{if(full){show(index,false,original);return;}String estimate=source.size>0?String.format(Locale.ROOT,"%.1f MB",source.size/1000000.0):"el archivo completo";new AlertDialog.Builder(this).setTitle("Precargar vídeo").setMessage("Se descargará "+estimate+" en el móvil y el vídeo empezará desde el principio. Usa datos si estás fuera de la Wi-Fi. La copia temporal se elimina al cerrar el vídeo.").setPositiveButton("Precargar",(dialogInterface,which)->show(index,true,original)).setNegativeButton("Cancelar",null).show();}),1);TextView quality=(TextView)top.getChildAt(0);quality.setText(original?"Original ▾":"Auto ▾");quality.setTextSize(14);quality.setTextColor(MINT);quality.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Calidad de vídeo").setItems(new String[]{"Automática · ligera por Internet","Original · más consumo de datos"},(dialogInterface,which)->show(index,false,which==1)).setNegativeButton("Cerrar",null).show());Runnable progress=new Runnable(){public void run(){if(ready[0]||source.closed)return;if(source.buffer!=null)loading.setText(full?"Precargando  "+source.buffer.percent()+" %":"Preparando vídeo…");if("mobile".equals(source.quality))quality.setText("Móvil ▾");if("pending".equals(source.quality))quality.setText("En cola ▾");clock.postDelayed(this,350);}};clock.post(progress);Runnable fit=()->{if(!ready[0]||source.closed)return;int width=player.getVideoWidth(),height=player.getVideoHeight();int available=stage.getHeight()-(expandButton.expanded?0:Math.max(dp(48),controls.getHeight()));if(width<1||height<1||available<1||stage.getWidth()<1)return;double scale=Math.min((double)stage.getWidth()/width,(double)available/height);int fittedWidth=(int)Math.round(width*scale),fittedHeight=(int)Math.round(height*scale);FrameLayout.LayoutParams frame=new FrameLayout.LayoutParams(fittedWidth,fittedHeight,Gravity.CENTER_HORIZONTAL|Gravity.TOP);frame.topMargin=(available-fittedHeight)/2;surface.setLayoutParams(frame);};LinearLayout layout=(LinearLayout)stage.getParent();Runnable hide=()->{if(expandButton.expanded&&ready[0]&&!source.closed&&!seek.isPressed()&&player.isPlaying())controls.setVisibility(View.INVISIBLE);};Runnable show=()->{clock.removeCallbacks(hide);if(ready[0])controls.setVisibility(View.VISIBLE);if(expandButton.expanded)clock.postDelayed(hide,3200);};Runnable toggle=new GaleriaPlayerRunnable(this,expandButton,layout,stage,dialog,fit,show);expandButton.setOnClickListener(v->toggle.run());stage.setOnClickListener(v->{if(expandButton.expanded&&ready[0]){if(controls.getVisibility()==View.VISIBLE)controls.setVisibility(View.INVISIBLE);else show.run();}});dialog.setOnKeyListener((d,key,event)->{if(key!=KeyEvent.KEYCODE_BACK||!expandButton.expanded)return false;if(event.getAction()==KeyEvent.ACTION_UP&&!event.isCanceled())toggle.run();return true;});if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)dialog.setOnShowListener(d->dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,()->{if(expandButton.expanded)toggle.run();else dialog.dismiss();}));player.setOnVideoSizeChangedListener((item,videoWidth,videoHeight)->fit.run());stage.addOnLayoutChangeListener((item,left,top2,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{if(right-left!=oldRight-oldLeft||bottom-top2!=oldBottom-oldTop)fit.run();});play.setOnClickListener(v->{if(player.isPlaying()){player.pause();play.setText("Ver");}else{player.start();play.setText("Pausa");}show.run();});seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar seekBar,int value,boolean user){}public void onStartTrackingTouch(SeekBar seekBar){clock.removeCallbacks(hide);}public void onStopTrackingTouch(SeekBar seekBar){if(ready[0])player.seekTo(seekBar.getProgress());show.run();}});player.setOnPreparedListener(new GaleriaPlayerPrepared(this,source,ready,fit,loading,seek,controls,quality,clock,time));player.setOnCompletionListener(item->{play.setText("Repetir");show.run();});player.setOnErrorListener((item,what,extra)->{ready[0]=false;if(expandButton.expanded)toggle.run();source.close();controls.setVisibility(View.GONE);surface.setVisibility(View.GONE);loading.setText("No se puede reproducir este formato o se ha perdido la conexión.");return true;});surface.getHolder().addCallback(new SurfaceHolder.Callback(){public void surfaceCreated(SurfaceHolder holder){if(source.closed)return;player.setDisplay(holder);if(!started[0]){started[0]=true;new Thread(()->{try{source.prepare(full);if(source.closed)return;player.setDataSource(source);if(!source.closed)player.prepareAsync();}catch(Exception e){source.close();runOnUiThread(()->loading.setText("Espacio insuficiente para la precarga".equals(e.getMessage())?e.getMessage():"No se pudo cargar el vídeo. Comprueba la conexión."));}}).start();}}public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){}public void surfaceDestroyed(SurfaceHolder holder){if(!source.closed){if(ready[0]&&player.isPlaying()){player.pause();play.setText("Ver");}player.setDisplay(null);}}});dialog.setOnDismissListener(closed->{ready[0]=false;clock.removeCallbacksAndMessages(null);source.close();new Thread(()->player.release()).start();});}
  /**
   * Every sibling of the stage in the viewer layout is hidden or shown together with the padding
   * and background. fit is posted so it measures after the new layout.
   */
  void toggleFullscreen(ExpandButton button,LinearLayout layout,FrameLayout stage,Dialog dialog,Runnable fit,Runnable show){boolean open=!button.expanded;button.state(open);for(int i=0;i<layout.getChildCount();i++)if(layout.getChildAt(i)!=stage)layout.getChildAt(i).setVisibility(open?View.GONE:View.VISIBLE);layout.setPadding(open?0:dp(12),open?0:dp(10),open?0:dp(12),open?0:dp(12));layout.setBackgroundColor(open?0xff000000:-16380912);immersive(dialog.getWindow(),open);stage.post(fit);show.run();}
  /**
   * The seek bar works in milliseconds. Secondary progress turns the buffered percentage into the
   * same scale: a 120000 ms video with 25 % buffered gives 30000. The ticker stops once ready is
   * cleared on dismiss or error.
   */
  void onPlayerPrepared(Source source,boolean[] ready,Runnable fit,TextView loading,SeekBar seek,LinearLayout controls,TextView quality,Handler clock,TextView time,MediaPlayer player){if(source.closed)return;ready[0]=true;fit.run();loading.setText("");seek.setMax(player.getDuration());controls.setVisibility(View.VISIBLE);player.start();quality.setText("mobile".equals(source.quality)?"Móvil ▾":"pending".equals(source.quality)?"En cola ▾":"Original ▾");if("pending".equals(source.quality))Toast.makeText(this,"Versión móvil en cola. Reproduciendo el original.",Toast.LENGTH_LONG).show();clock.post(new Runnable(){public void run(){if(!ready[0])return;int position=player.getCurrentPosition();if(!seek.isPressed())seek.setProgress(position);seek.setSecondaryProgress((int)((long)seek.getMax()*source.buffer.buffered()/100));time.setText(duration(position/1000)+" / "+duration(player.getDuration()/1000));clock.postDelayed(this,450);}});}
  /**
   * MediaPlayer pulls bytes through readAt. closed is volatile because the loader thread, the
   * player and the UI all check it.
   */
  class Source extends MediaDataSource{String path;volatile boolean closed;volatile long size=-1;volatile String quality="";volatile VideoBuffer buffer;Source(String first){path=first;}
    // The first one-byte range request reveals the total size and which version the server picked.
    public synchronized long getSize()throws IOException{if(size<0){HttpURLConnection c=request(path,0,0);String total=c.getHeaderField("Content-Range");quality=c.getHeaderField("X-FamilyNAS-Quality");try(InputStream in=c.getInputStream()){in.read();}size=Long.parseLong(total.substring(total.indexOf('/')+1));path=("mobile".equals(quality)?"/mobile/":"/original/")+path.substring(path.lastIndexOf('/')+1);}return size;}
    /**
     * getSize first rewrites the path to the version the server chose: "/auto/42" with quality
     * "mobile" becomes "/mobile/42", and any other quality becomes "/original/42". Each fragment
     * request must answer with exactly "bytes start-end/length" or it is rejected, so a reply that
     * does not match the requested range is never mixed in. A buffer created after close is closed
     * rather than primed.
     */
    void prepare(boolean full)throws IOException{long length=getSize();if(closed)return;buffer=new VideoBuffer(getCacheDir(),length,full,"mobile".equals(quality),(start,end)->{HttpURLConnection c=request(path,start,end);if(!("bytes "+start+"-"+end+"/"+length).equals(c.getHeaderField("Content-Range"))){c.disconnect();throw new IOException("Fragmento incorrecto");}return c.getInputStream();});if(closed)buffer.close();else buffer.prime();}
    /**
     * After close, reads return -1, which MediaPlayer treats as end of data. closed is set before
     * the buffer is closed so new reads stop first.
     */
    public int readAt(long position,byte[] destination,int index,int length)throws IOException{return closed?-1:buffer.read(position,destination,index,length);}public void close(){closed=true;VideoBuffer video=buffer;if(video!=null)video.close();}}
  /**
   * A drawn toggle whose expanded flag is also the fullscreen state read by player.
   */
  class ExpandButton extends View{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);boolean expanded;ExpandButton(){super(Galeria.this);paint.setColor(MINT);paint.setStrokeWidth(dp(2));paint.setStrokeCap(Paint.Cap.ROUND);setBackground(bg(857622602,12));setFocusable(true);state(false);}
    /**
     * Updates the spoken description and redraws the icon.
     */
    void state(boolean open){expanded=open;setContentDescription(open?"Salir de pantalla completa":"Pantalla completa");invalidate();}
    /**
     * Draws four corner brackets. When collapsed, each vertex sits 10 dp from the centre with 6 dp
     * arms pointing inward; when expanded, the vertex is at 4 dp with arms pointing outward.
     */
    protected void onDraw(Canvas canvas){float x=getWidth()/2f,y=getHeight()/2f;for(int sx:new int[]{-1,1})for(int sy:new int[]{-1,1}){float start=x+dp(expanded?4:10)*sx,top=y+dp(expanded?4:10)*sy,length=dp(6)*(expanded?1:-1);canvas.drawLine(start,top,start+length*sx,top,paint);canvas.drawLine(start,top,start,top+length*sy,paint);}}}
  /**
   * Bumping epoch makes pending UI callbacks drop their results. Dismissing the viewer runs its
   * dismiss listener, which releases any player, and shutdownNow interrupts the pool's running
   * tasks.
   */
  @Override public void onDestroy(){epoch++;if(viewer!=null)viewer.dismiss();io.shutdownNow();super.onDestroy();}
}
