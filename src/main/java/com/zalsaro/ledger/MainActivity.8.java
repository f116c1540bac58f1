/*
 * Main ledger screen that lists records for either the personal or the family book, using the
 * RecAdapter inner class over a shared record list. It also handles three flows. One changes a
 * family member's role through Cloud and mirrors your own role locally. Another checks for an app
 * update and drives a download with a progress dialog. The last offers small dialog, menu,
 * clipboard and toast helpers. The static amount helpers convert between integer fen and display
 * text, so amounts never go through floating point. Network callbacks can arrive off the UI
 * thread, so every one of them hops back with runOnUiThread before touching views.
 */
package com.zalsaro.ledger;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 记账本首页：个人 / 家庭账本，列表显示当前账本的流水。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Backing list for RecAdapter, which reads it live in getCount, getItem and getView. Any
     * change to it must happen on the UI thread and be followed by an adapter refresh, or the list
     * view will index stale positions.
     */
    private final List<Db.Rec> data = new ArrayList<>();

    /**
     * Uses the same 0/1 coding as Db.Rec.book, which getView checks to decide whether to show the
     * recorder's name.
     */
    private int book = 0;                     // 0=个人  1=家庭

    private void askSetRole(final String uid, String name, final boolean isAdmin) {
        final String who = (name == null || name.isEmpty()) ? "这个成员" : name;
        // Only a change to your own uid needs the locally stored role updated. Other members pick
        // up the change on their next sync.
        final boolean isSelf = uid.equals(Store.myUid(this));
        String msg = "「" + who +"」现在是"+ (isAdmin ? "管理员" : "普通成员") +"。\n\n"+
                "· 管理员：能改删全家任何人的账目，还能调整成员、解散家庭\n"+
                "· 普通成员：只能改删自己记的账目\n\n" +
                (isAdmin ?
                        "要【降为普通成员】吗？\n（至少要留一个管理员：只剩一个管理员时降不了）" :
                        "要【设为管理员】吗？\n（电脑网页版加入后默认是普通成员，提了才能管全家的账）");
        new AlertDialog.Builder(this)
                .setTitle("调整成员角色")
                .setMessage(msg)
                .setPositiveButton(isAdmin ? "降为普通成员" : "设为管理员", (d,w)->{
                    toast("正在调整…");
                    // The value sent is 1 when the member is currently admin (demote) and 0
                    // otherwise. The same value is written locally by setFamRole when isSelf. The
                    // reply may come on a worker thread, hence runOnUiThread.
                    Cloud.familyPromote(this, uid, isAdmin ? 1 : 0, r-> runOnUiThread(()->{
                        if(!r.ok){ show("调整失败", r.msg); return; }
                        // Saving the local role before refresh() means the reloaded screen already
                        // uses your new permissions.
                        if(isSelf) Store.setFamRole(this, isAdmin ? 1 : 0);
                        refresh();
                        show("已调整", r.msg + (isSelf ? "\n\n你自己的角色已同步更新。" : "\n\n对方下次同步后生效。"));
                    }));
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void checkUpdate(){
        // 先弹一个「正在检查」框，给明确反馈
        final AlertDialog waiting = new AlertDialog.Builder(this)
                .setTitle("检查更新")
                .setMessage("正在连接服务器…\n\nhttps://updates.example/jyb/app/version.json")
                .setCancelable(true)
                .create();
        // The waiting dialog is shown first and must be dismissed by whichever of the three
        // callbacks fires. Otherwise it would stay on screen over the result dialog.
        waiting.show();

        Update.check(this, new Update.Cb() {
            @Override public void onNew(String version, String url, String notes, long size){
                runOnUiThread(()->{
                    waiting.dismiss();
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("有新版本 v" + version)
                            .setMessage("本机：v" + Update.localName(MainActivity.this) +
                                    "（build " + Update.localCode(MainActivity.this) + "）\n" +
                                    (size > 0 ? "安装包 " + mb(size) + "\n" : "") +
                                    "\n" + (notes == null ? "" : notes) +
                                    "\n\n现在下载安装吗？账目不会丢。")
                            .setPositiveButton("下载安装", (d,w)-> startDownload(version, url, size))
                            .setNeutralButton("浏览器打开", (d,w)-> openUrl(url))
                            .setNegativeButton("以后再说", null)
                            .show();
                });
            }
            @Override public void onNone(String localName, String serverVersion, int serverCode, int localCode){
                runOnUiThread(()->{
                    waiting.dismiss();
                    // onNone covers two cases. If local build is at least the server build,
                    // nothing is newer. Otherwise the server build is higher but gave no URL. For
                    // example, local 12 and server 12 gives "already latest", while local 12 and
                    // server 13 gives the anomaly message.
                    boolean noNewer = localCode >= serverCode;
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(noNewer ? "已是最新版本" : "检测异常")
                            .setMessage("本机：v" + localName + "（build " + localCode + "）\n"
                                    + "服务器：v" + serverVersion + "（build " + serverCode + "）\n"
                                    // 写明判定规则
                                    + "判断依据：服务器 build 必须**大于**本机 build 才会提示更新。\n\n"
                                    + (noNewer ?
                                       "两边一致，所以没有可更新的版本。\n"
                                       + "如果确实已经传了新安装包，说明服务器上的 version.json 里\n"
                                       + "versionCode 没有跟着改大（只改 version 名字是不生效的）。"
                                       :
                                       "服务器版本比本机高，但没给下载地址（url 为空），请检查清单。")
                                    + "\n\n清单地址：\nhttps://updates.example/jyb/app/version.json")
                            .setPositiveButton("知道了", null)
                            .setNeutralButton("浏览器打开清单", (d,w)-> openUrl("https://updates.example/jyb/app/version.json"))
                            .show();
                });
            }
            @Override public void onFail(String msg){
                runOnUiThread(()->{
                    waiting.dismiss();
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("检查更新失败")
                            .setMessage(msg + "\n\n"
                                    + "可能原因：网络不通、域名解析失败、或证书问题。\n"
                                    + "可以用手机浏览器打开下面这个地址确认：\n"
                                    + "https://updates.example/jyb/app/version.json")
                            .setPositiveButton("知道了", null)
                            .setNeutralButton("浏览器打开", (d,w)-> openUrl("https://updates.example/jyb/app/version.json"))
                            .show();
                });
            }
        });
    }

    // 下载进度对话框的控件与状态
    private AlertDialog dlDlg;
    private TextView    dlTxt;
    private ProgressBar dlBar;
    /**
     * Volatile because the cancel button writes it on the UI thread while the progress callback
     * reads it on the download worker thread.
     */
    private volatile boolean dlCancelled;

    private void startDownload(String version, String url, long size){
        // Reset on every start so a cancel from an earlier download does not stop this one at its
        // first progress tick.
        dlCancelled = false;

        float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(18 * d);
        box.setPadding(pad, (int)(10*d), pad, 0);

        dlTxt = new TextView(this);
        dlTxt.setTextSize(13);
        dlTxt.setTextColor(0xFF3D4B5C);
        dlTxt.setText("准备下载…" + (size > 0 ? "（共 " + mb(size) + "）" : ""));
        box.addView(dlTxt);

        dlBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        dlBar.setMax(100);
        dlBar.setProgress(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(10*d));
        lp.topMargin = (int)(12 * d);
        box.addView(dlBar, lp);

        dlDlg = new AlertDialog.Builder(this)
                .setTitle("正在下载 v" + version)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("取消下载", (dd,w)-> dlCancelled = true)
                .create();
        dlDlg.show();

        Update.download(this, url, version, size,
            // 进度：注意回调在工作线程
            (pct, cur, total)->{
                // Returning false tells Update.download to stop. The flag is checked again after
                // posting the UI update, in case the user cancels in between.
                if (dlCancelled) return false;
                runOnUiThread(()->{
                    if (dlBar != null) {
                        // A negative pct means the total size is unknown. The bar then switches to
                        // indeterminate mode and the text omits the percentage.
                        dlBar.setIndeterminate(pct < 0);
                        if (pct >= 0) dlBar.setProgress(pct);
                    }
                    if (dlTxt != null) {
                        String t = (pct >= 0 ? pct + "%  ·  " : "") + mb(cur)
                                + " / " + (total > 0 ? mb(total) : "未知大小");
                        dlTxt.setText(t);
                    }
                });
                return !dlCancelled;
            },
            // 完成 → 拉起安装器
            ()-> runOnUiThread(()->{
                // Nulling dlDlg after dismiss keeps a late success or failure callback from
                // dismissing it a second time.
                if (dlDlg != null){ dlDlg.dismiss(); dlDlg = null; }
                toast("下载完成，正在打开安装器…");
            }),
            // 失败
            err-> runOnUiThread(()->{
                if (dlDlg != null){ dlDlg.dismiss(); dlDlg = null; }
                // Cancel and pause errors are matched by message text and only produce a toast. A
                // paused message is shown as is, and anything else gets the failure dialog with a
                // browser fallback.
                if (err != null && (err.contains("已取消") || err.contains("已暂停"))) {
                    toast(err.contains("已暂停") ? err : "已取消下载");
                    return;
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("下载失败")
                        .setMessage(err + "\n\n可以改用浏览器打开下载：\n" + url)
                        .setPositiveButton("知道了", null)
                        .setNeutralButton("浏览器打开", (dd,w)-> openUrl(url))
                        .show();
            })
        );
    }

    private static String mb(long bytes){
        // Zero, negative or unknown sizes all display as "0 MB" rather than a negative figure.
        if (bytes <= 0) return "0 MB";
        double m = bytes / 1048576.0;
        // Uses binary MB (1048576 bytes). Values of 10 MB or more are rounded to whole numbers and
        // smaller ones keep one decimal. For example, 5242880 gives "5.0 MB" and 15728640 gives
        // "15 MB". Locale.CHINA fixes the decimal point as a dot.
        return (m >= 10 ? Math.round(m) + "" : String.format(Locale.CHINA,"%.1f",m)) + " MB";
    }

    private void openUrl(String url){
        // 用浏览器打开链接，打不开时提示手动访问
        try { startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(url))); }
        catch (Throwable e) { toast("打不开浏览器，请手动访问：" + url); }
    }

    private void show(String title, String msg){
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("知道了", null).show();
    }

    private void copy(String label, String text){
        // Any clipboard failure falls back to a toast showing the text, so the user can still note
        // it down.
        try { ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label, text)); toast("已复制：" + text); }
        catch (Exception e) { toast("复制失败，请手动记下：" + text); }
    }

    /** 卡片式菜单：[header] [items[i]] 点文字即触发 actions[i]；关闭按钮靠对话框底部 */
    private void menu(String title, String header, String[] items, Runnable[] actions){
        float d = getResources().getDisplayMetrics().density;
        int pad = (int)(18*d);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(pad,(int)(6*d),pad,(int)(10*d));
        // The header is selectable so its text can be copied by long-press.
        if(header!=null && !header.isEmpty()){
            TextView h=new TextView(this); h.setText(header); h.setTextSize(13); h.setTextColor(0xFF3D4B5C); h.setLineSpacing((int)(3*d),1); h.setTextIsSelectable(true);
            box.addView(h,new LinearLayout.LayoutParams(-1,-2));
        }
        for(int i=0;i<items.length;i++){
            // Null items are skipped, which lets callers hide an entry while keeping the actions
            // array aligned by index.
            if(items[i]==null) continue;
            // Only index 0 gets the highlighted style, so if items[0] is null no card is
            // highlighted.
            boolean first=(i==0);
            TextView b=new TextView(this); b.setText(items[i]); b.setTextSize(15); b.setGravity(Gravity.CENTER); b.setMinHeight((int)(44*d)); b.setPadding(0,(int)(10*d),0,(int)(10*d));
            // 首项用主色卡片，其他用普通卡片
            b.setBackgroundResource(first?R.drawable.bg_save:R.drawable.bg_key);
            b.setTextColor(first?0xFFFFFFFF:0xFF4A5563); if(first) b.setTypeface(b.getTypeface(),Typeface.BOLD);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=(int)((first?12:8)*d); box.addView(b,lp);
            // If actions is shorter than items, the extra cards do nothing when tapped. Tapping a
            // card does not close the dialog itself, so the action must dismiss it if needed.
            final Runnable a=i<actions.length? actions[i]:null; b.setOnClickListener(v-> { if(a!=null) a.run(); });
        }
        ScrollView sv=new ScrollView(this); sv.addView(box);
        new AlertDialog.Builder(this).setTitle(title).setView(sv).setNegativeButton("关闭",null).show();
    }

    private void toast(String s){ Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ============================== 金额工具 ==============================
    /** 分→「100」/「100.5」/「100.05」（自动去掉尾随 0） */
    static String fromFen(long fen){
        // Example: 10050 splits into 100 yuan and 50, which has a zero last digit, so the result
        // is "100.5". 10005 keeps the padded "100.05", and 10000 gives "100".
        long yuan = fen/100, jiao = fen%100;
        if(jiao==0) return String.valueOf(yuan);
        if(jiao%10==0) return yuan+"."+(jiao/10);
        return yuan+"."+(jiao<10?"0"+jiao:String.valueOf(jiao));
    }

    /** 输入框里的「100 / 100.5 / 100.05 / .5」 → 分；
     *  超过两位小数就截断（不四舍五入）。 */
    static long toFen(String s){
        if(s==null) return 0;
        s = s.trim(); if(s.isEmpty()) return 0;
        // ".5" becomes "0.5", but the empty-integer check below would also handle it.
        if(s.startsWith(".")) s = "0"+s;
        try{
            int dot = s.indexOf('.');
            if(dot < 0) return Long.parseLong(s) * 100;
            String intP  = s.substring(0, dot);
            String fracP = s.substring(dot+1);
            // Digits past the second are dropped without rounding, and short fractions are
            // right-padded. For example, "12.345" becomes 1234 and "0.5" becomes 50.
            if(fracP.length() > 2) fracP = fracP.substring(0, 2);
            while(fracP.length() < 2) fracP += "0";
            long y = intP.isEmpty() ? 0 : Long.parseLong(intP);
            long j = fracP.isEmpty() ? 0 : Long.parseLong(fracP);
            return y*100 + j;
        }catch(Exception e){ return 0; }
    }

    /** 分→「1,234.56」：整数部分每三位加千分位逗号 */
    static String money(long fen){
        long yuan = fen/100, jiao = fen%100;
        StringBuilder sb = new StringBuilder();
        sb.append(yuan);
        // Commas are inserted right to left, so earlier insertion points stay valid. Example:
        // 123456789 fen gives yuan "1234567", then an insert at 4 gives "1234,567", then an insert
        // at 1 gives "1,234,567", and the result is "1,234,567.89".
        for(int i=sb.length()-3; i>0; i-=3) sb.insert(i, ',');
        return sb.append(".").append(jiao<10?"0"+jiao:String.valueOf(jiao)).toString();
    }

    // ============================== 列表 ==============================
    private class RecAdapter extends BaseAdapter {
        private final LayoutInflater inf;
        RecAdapter(Context c){ inf=LayoutInflater.from(c); }
        @Override public int getCount(){ return data.size(); }
        @Override public Object getItem(int i){ return data.get(i); }
        /**
         * The record's own id is used as the item id, so ids follow the record rather than its
         * position.
         */
        @Override public long getItemId(int i){ return data.get(i).id; }

        @Override public View getView(int position, View convertView, ViewGroup parent){
            View v = convertView;
            // Views are recycled, so every field below is set on each call. Leaving one unset
            // would show a previous row's text.
            if (v==null) v = inf.inflate(R.layout.item_rec, parent, false);

            Db.Rec r = data.get(position);

            TextView tvIcon = v.findViewById(R.id.tvIcon);
            tvIcon.setText(Db.iconOf(r.type, r.cat, r.catName));

            // A stored custom category name takes priority. Otherwise the name is looked up from
            // type and category code.
            String base = (r.catName!=null && !r.catName.isEmpty()) ? r.catName : Db.catName(r.type, r.cat);
            // 家庭账本：分类后面带「记录人」小字，谁记的一眼看清；自己记的不显示
            String name = (r.book==1 && !r.creatorName.isEmpty() && !r.creator.equals(Store.myUid(MainActivity.this)))
                    ? base + " · " + r.creatorName : base;
            ((TextView)v.findViewById(R.id.tvName)).setText(name);

            String note = (r.note==null||r.note.isEmpty()) ? "—":r.note;
            ((TextView)v.findViewById(R.id.tvNote)).setText(note);

            TextView tvAmt = v.findViewById(R.id.tvAmount);
            tvAmt.setText((r.type==0?"-":"+")+money(r.amount));
            // Type 0 is treated as an expense, shown with a minus sign and the dark color. Any
            // other type is shown with a plus sign in red.
            tvAmt.setTextColor(r.type==0 ? 0xFF0D253D : 0xFFA32D2D);

            // Calendar uses the device's default time zone. MONTH is zero-based, so one is added.
            // For example, January shows as "01".
            Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(r.time);
            ((TextView)v.findViewById(R.id.tvTime))
                    .setText(String.format("%02d-%02d %02d:%02d", cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE),
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))); return v;
        }
    }
}
