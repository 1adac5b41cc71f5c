/*
 * Shows a setup-wizard page that lists apps found in a local APK folder, lets the user check which
 * ones to install, and passes the checked ones to an installation dialog before moving the wizard
 * forward through the host activity's ICallButton. Each time the page becomes visible,
 * setUserVisibleHint builds a fresh adapter and starts a DataLoading task, and onTaskComplete
 * fills the list from its result. While rows bind, getView matches each App against a snapshot of
 * installed packages to mark it installed or updatable. Checkbox changes post messages to
 * my_handler, which keeps the local/down selection counters and sets the label of the Next/Install
 * button. That button opens a terms dialog and then the install dialog, whose dismissal advances
 * the wizard; helpers also open Wi-Fi setup or an add-account flow.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavex.android.wizard.ICallButton;
import com.cytavex.android.wizard.R;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Three listener roles are served: View.OnClickListener only logs the view id,
 * OnTaskCompleteListener receives loading and download results, and InstallationStatusInterface
 * receives install progress, which is only logged.
 */
public class AppCategory extends Fragment implements View.OnClickListener,
        OnTaskCompleteListener, InstallationStatusInterface {

    /**
     * The same account type is used by checkAccount to detect a registered account and by signIn
     * and createAccount to add one.
     */
    public static final String ACCOUNT_TYPE = "com.cytavex.ereader";

    /**
     * Dialog ids are dispatched by createDialog; showDialog(int) builds a new dialog for an id on
     * every call.
     */
    private static final int DIALOG_INSTALL = 1;
    private static final int DIALOG_NO_CONNECT = 2;
    private static final int DIALOG_THIRD_APP = 3;
    private static final int DIALOG_NOT_FOUND = 4;
    private static final int DIALOG_NO_CONNECT_REGISTER = 5;

    /**
     * Static, and replaced in each onCreateView, so checkbox listeners always post to the handler
     * of the most recently created view; it reads adapter and m_btnInstall from that fragment
     * instance.
     */
    static Handler my_handler;

    /**
     * Set only when the install dialog is built in createDialog.
     */
    private DialogInterface.OnDismissListener onDismissHandler;

    private Button m_btnInstall;
    private Button m_btnDont;
    private Button bPrev;

    LinearLayout fr_no_register;
    LinearLayout fr_no_connect;
    private PackageManager mPm;

    private AsyncTaskManager mAsyncTaskManager;

    private boolean isRegister = false;
    private boolean isOnline = false;

    private TextView appName;
    private ImageView appIcon;
    private TextView appContext;

    ListView m_vwAppList;
    private TextView fileSize;
    private TextView det_info;
    private View detail_info;
    private View no_preloaded_app;
    private View preloaded_app_view;

    TabPageIndicator tbi;

    private App chckApp = new App("separate_chk", "download", "download",
            "download", "download", false);

    /**
     * Keyed by package name. onCreateView fills it from getAppList, and getView reads it to decide
     * whether an App id is already installed.
     */
    public Map<String, PackageInfo> systemApks = new HashMap<String, PackageInfo>();
    String TAG = "AppCategory";

    /**
     * Builds a map of every installed package keyed by package name. With flags 0 the PackageInfo
     * entries carry only basic fields, and getView compares version codes by querying the package
     * manager again.
     */
    public static Map<String, PackageInfo> getAppList(Context context) {
        Map<String, PackageInfo> systemApks = new HashMap<String, PackageInfo>();
        Locale local = context.getResources().getConfiguration().locale;
        String country = local.getCountry().toLowerCase();
        List<PackageInfo> installedApps = context.getPackageManager()
                .getInstalledPackages(0);
        for (PackageInfo appInfo : installedApps) {
            systemApks.put(appInfo.packageName, appInfo);
        }

        return systemApks;
    }

    AppArrayAdapter adapter;
    AppArrayAdapter adapter_d_w;

    Button btn_check;

    /**
     * DataLoading is pointed at APK_PATH each time the page is shown; the other card paths are not
     * read here.
     */
    public static String APK_PATH = "/mnt/sdcard/System/Apk/";
    public static String APK_PATH1 = "/mnt/sdcard1/System/Apk/";
    public static String APK_PATH2 = "/mnt/sdcard2/System/Apk/";
    public static String APK_PATH3 = "/mnt/external_sd/System/Apk/";
    /**
     * Created in onCreateView if absent; getIcon looks for the icons of apps whose top is
     * "download" under its icon subfolder.
     */
    public static String DOWNLOAD_PATH = "/mnt/sdcard/System/Apk/Download/";
    /**
     * Appended either to an App's install URI or to DOWNLOAD_PATH, and then followed by the icon
     * file name, to form an icon file path.
     */
    public static String ICON_FOLDER = "icon/";
    public static String APK_FOLDER = "apk/";
    /**
     * Base address handed to DownloadTask together with the list of apps to fetch.
     */
    public static String SERVER_PATH = "http://wizard.dl.vendor.example/";

    /**
     * Chooses the branch in onTaskComplete: "local" fills the list from a loading result, and
     * "down" opens the install dialog once a download finishes.
     */
    private String m_task = "local";
    ListView m_vwDownloadList;
    /**
     * Rebuilt from the adapter's checked rows every time the install dialog is created.
     */
    private List<App> myApp = new ArrayList<App>();
    private int mode = 0;
    ICallButton mCallback;

    // FLAG show or hide status bar
    public static final int STATUS_BAR_DISABLE_BACK = 0x00400000;

    public static final int STATUS_BAR_DISABLE_HOME = 0x00200000;

    // FLAG show or hide status bar
    public static final int STATUS_BAR_DISABLE_RECENT = 0x01000000;

    // FLAG show or hide status bar
    public static final int STATUS_BAR_DISABLE_SEARCH = 0x02000000;

    public static final String START_POSITION_FOR_OUTREG = "start_position_for_out_reg";

    /**
     * When false, OK on the terms dialog opens the install dialog directly and skips the download
     * step.
     */
    private boolean checked = false;
    private boolean checked_online = false;
    /**
     * Read from R.bool.dual in onCreateView; when true, the layout has a detail pane whose views
     * are looked up and filled on row clicks.
     */
    public boolean isDual = true;

    // counters of checked local and downloadable apps, drive the install button text
    private int local = 0;
    private int down = 0;

    /**
     * The host activity must implement ICallButton, because goPrev and goNext drive the wizard; a
     * failed cast is rethrown with the activity named in the message.
     */
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            mCallback = (ICallButton) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + "must implement ICallButton");
        }
    }

    // create the dialog for the given id
    protected Dialog createDialog(int id) {
        // Unknown ids return null rather than a dialog.
        Dialog result = null;
        switch (id) {
            case DIALOG_INSTALL:
                getActivity().removeDialog(DIALOG_THIRD_APP);
                // Checked rows go to a new myApp list, so an earlier build of this dialog leaves no
                // entries behind.
                myApp = new ArrayList<App>();
                // Example: with three rows where rows 0 and 2 are checked, myApp holds those two
                // Apps in adapter order. Placeholder rows are included only if their own check
                // flag is set.
                for (int i = 0; i < adapter.getCount(); i++) {
                    App a = adapter.getItem(i);
                    if (a.getCheck()) {
                        myApp.add(a);
                    }
                }
                InstallationDialog iDlg = new InstallationDialog(
                        getActivity(), AppCategory.this, myApp);
                result = iDlg;

                // On dismissal the listener drops any activity-managed dialog cached under the
                // install id and then calls goNext(1).
                onDismissHandler = new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().removeDialog(DIALOG_INSTALL);
                        Log.d(TAG, "Release SCREEN_DIM_WAKE_LOCK");
                        mCallback.goNext(1);
                    }
                };
                iDlg.setOnDismissListener(onDismissHandler);
                break;
            case DIALOG_NO_CONNECT:
                result = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.not_connected))
                        .setMessage(getResources().getString(R.string.no_connect_info))
                        .setPositiveButton(getResources().getString(R.string.dlg_btn_settings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The Wi-Fi setup screen is opened with wizard-style extras;
                                // only_access_points is added only when tryEnablingWifi reports
                                // that the radio is on or was switched on.
                                Intent intent = new Intent("com.android.net.wifi.SETUP_WIFI_NETWORK");
                                if (tryEnablingWifi()) {
                                    intent.putExtra("only_access_points", true);
                                }
                                // launch in showing button bar mode
                                intent.putExtra("extra_prefs_show_button_bar", true);
                                // and indicate that the left button should be custom back
                                String backText = getResources().getString(R.string.previous_action);
                                intent.putExtra("extra_prefs_set_back_text", backText);

                                String nextText = getResources().getString(
                                        R.string.next_action);
                                intent.putExtra("extra_prefs_set_next_text", nextText);

                                intent.putExtra(
                                        "wifi_show_wifi_required_info",
                                        true);

                                intent.putExtra(
                                        "firstRun", true);

                                intent.putExtra(
                                        "hasMultipleUsers", false);

                                startActivity(intent);
                            }
                        })

                        .setNegativeButton(getResources().getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
                            // Cancel just closes the dialog and leaves the page as it is.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                break;
            case DIALOG_THIRD_APP:
                result = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.title_3rd_party_apps))
                        .setMessage(getResources().getString(R.string.eula_3rd_party_apps))
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // If no separate download selection is flagged, installation
                                // starts at once. Otherwise m_task becomes "down", so the download
                                // task's completion in onTaskComplete opens the install dialog;
                                // with an empty download list, the install dialog opens right
                                // away.
                                if (!checked) {
                                    showDialog(DIALOG_INSTALL);
                                } else {
                                    m_task = "down";
                                    List<App> down = new ArrayList<App>();
                                    if (down != null && down.size() > 0) {
                                        AsyncDownloadTaskManager mAsyncDTaskManager = new AsyncDownloadTaskManager(getActivity(), AppCategory.this);
                                        mAsyncDTaskManager.setupTask(new DownloadTask(getActivity(), getResources(), SERVER_PATH, down));
                                    } else {
                                        showDialog(DIALOG_INSTALL);
                                    }
                                }
                            }
                        })

                        .create();
                break;
            case DIALOG_NOT_FOUND:
                result = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.title_3rd_party_apps))
                        .setMessage(getResources().getString(R.string.regional_not_found))
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }

                        }).create();
                break;

            // Unlike DIALOG_NO_CONNECT, this variant hides skip, shows a custom button, finishes
            // the Wi-Fi screen on connect and sets no next-button text.
            case DIALOG_NO_CONNECT_REGISTER:
                result = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.not_connected))
                        .setMessage(getResources().getString(R.string.no_connection_msg))
                        .setPositiveButton(getResources().getString(R.string.dlg_btn_settings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent("com.android.net.wifi.SETUP_WIFI_NETWORK");
                                if (tryEnablingWifi()) {
                                    intent.putExtra("only_access_points", true);
                                }
                                // launch in showing button bar mode
                                intent.putExtra("extra_prefs_show_button_bar", true);
                                // and indicate that the left button should be custom back
                                String backText = getResources().getString(R.string.previous_action);
                                intent.putExtra("extra_prefs_set_back_text", backText);

                                intent.putExtra("extra_prefs_show_skip", false);
                                intent.putExtra("wifi_show_custom_button", true);
                                intent.putExtra("wifi_auto_finish_on_connect", true);
                                intent.putExtra("wifi_show_wifi_required_info", true);

                                intent.putExtra(
                                        "firstRun", true);
                                startActivity(intent);
                            }
                        })

                        .setNegativeButton(getResources().getString(R.string.cancel_action), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                break;
            default:
                return null;
        }
        return result;
    }

    private String locale = "";

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d("AppCategory", "start on create");

        // arg1 selects the counter (0 local, 1 download) and arg2 is 1 for checked. The counter is
        // stepped and then recomputed: for type 0, local becomes 1 if any adapter row is checked
        // and 0 otherwise; type 1 sets down to 0. Example: checking the only checked row gives
        // message (0,1), the scan finds it, local is 1 and the button reads Install; unchecking it
        // gives local 0 and the label Next.
        my_handler = new Handler() {
            public void handleMessage(Message msg) {
                int type = msg.arg1;
                int state = msg.arg2;

                if (type == 0) {
                    if (state == 1)
                        local++;
                    else
                        local--;
                } else if (type == 1) {
                    if (state == 1)
                        down++;
                    else
                        down--;
                }

                if (type == 0) {
                    local = 0;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        App a = adapter.getItem(i);
                        if (a.getCheck()) local = 1;
                    }
                }
                if (type == 1) down = 0;

                if (down > 0) {
                    m_btnInstall.setText(R.string.download_install);
                } else if (local > 0) {
                    m_btnInstall.setText(R.string.install);
                } else {
                    m_btnInstall.setText(R.string.next_action);
                }
            }
        };

        View v = inflater.inflate(R.layout.apk_list, container, false);

        isDual = getResources().getBoolean(R.bool.dual);

        bPrev = (Button) v.findViewById(R.id.previous);
        bPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("APP", "set result cancel");
                mCallback.goPrev();
            }
        });

        // Makes sure the download folder, and the parent that getIcon's single-level mkdir of its
        // icon subfolder relies on, is present before any icon lookup.
        File d_dir = new File(DOWNLOAD_PATH);
        if (!d_dir.exists()) d_dir.mkdirs();

        m_btnInstall = (Button) v.findViewById(R.id.next);
        // Any counted selection leads to the terms dialog first; with nothing selected the wizard
        // moves on without installing.
        m_btnInstall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (down > 0 || local > 0) {
                    showDialog(DIALOG_THIRD_APP);
                } else {
                    mCallback.goNext(1);
                }
            }
        });

        View headView = inflater.inflate(R.layout.header, null);
        TextView headText = (TextView) headView.findViewById(R.id.header);
        headText.setText(R.string.to_download);

        m_vwAppList = (ListView) v.findViewById(R.id.local_apk);

        // This adapter is replaced by a fresh one each time setUserVisibleHint reports the page as
        // visible.
        adapter = new AppArrayAdapter(getActivity());

        m_vwAppList.setAdapter(adapter);

        no_preloaded_app = v.findViewById(R.id.no_preloadd_app);

        // On non-dual layouts these detail views stay null, and the code checks appContext before
        // using the detail pane.
        if (isDual) {
            appIcon = (ImageView) v.findViewById(R.id.appIcon);
            appName = (TextView) v.findViewById(R.id.appName);
            appContext = (TextView) v.findViewById(R.id.appContext);
            fileSize = (TextView) v.findViewById(R.id.fileSize);
            detail_info = v.findViewById(R.id.detail_info);
            if (detail_info != null)
                detail_info.setVisibility(View.INVISIBLE);
            preloaded_app_view = v.findViewById(R.id.preloaded_app_view);
        }

        // Shows the tapped App's description in the detail pane and forwards the click to the row.
        // Any exception, such as a ClassCastException for a row that is not an AppView, is caught
        // and ignored.
        m_vwAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    AppView av = (AppView) view;

                    App app = (App) av.getTag();
                    Log.d("AAA", "det info is "
                            + String.valueOf(AppCategory.this.det_info));
                    Log.d("AAA",
                            "app info is "
                                    + String.valueOf(app.getDescription()));
                    if (appContext != null) {
                        appContext.setText(app.getDescription());
                    }
                    av.click();

                } catch (Exception e) {
                }

            }

        });

        // The installed-package snapshot, connectivity and account state are taken once per view
        // creation and are not refreshed while the page stays up.
        systemApks = getAppList(getActivity());
        isOnline = checkOnline();
        isRegister = checkAccount();

        // Results are reported to onTaskComplete; handleRetainedTask reattaches a task that
        // survived a configuration change through getLastNonConfigurationInstance.
        mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
        mAsyncTaskManager.handleRetainedTask(getActivity()
                .getLastNonConfigurationInstance());

        m_task = "local";

        disablebar();

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("AppCategory", "programm init in hint");
        if (isVisibleToUser) {
            if (adapter != null) {
                adapter.clear();
            }
            adapter = new AppArrayAdapter(getActivity());
            m_vwAppList.setAdapter(adapter);

            Log.d("AppCategory", "programm init");

            m_task = "local";
            mAsyncTaskManager.setupTask(new DataLoading(getActivity(),
                    getResources(), APK_PATH, m_task));
        }
    }

    private void disablebar() {
        // setSystemUiVisibility replaces the whole flag set, so any other visibility flags on the
        // decor view are dropped.
        final int INVISIBLE = STATUS_BAR_DISABLE_BACK | STATUS_BAR_DISABLE_HOME
                | STATUS_BAR_DISABLE_RECENT | STATUS_BAR_DISABLE_SEARCH;
        // The four status-bar flags are ORed into a single value.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(INVISIBLE);
    }

    /**
     * Returns true only when an active network exists and is connected; with no active network,
     * getActiveNetworkInfo gives null and the result is false.
     */
    private boolean checkOnline() {

        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * True when at least one account of ACCOUNT_TYPE exists on the device.
     */
    private boolean checkAccount() {

        Account[] accounts = AccountManager.get(getActivity())
                .getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0;
    }

    /**
     * Uses the isOnline snapshot from onCreateView. The callback queries the accounts again and
     * hides fr_no_register once an account of this type exists, whether or not the flow succeeded.
     */
    private void signIn() {
        if (isOnline) {
            AccountManager acm = AccountManager.get(getActivity());

            acm.addAccount(ACCOUNT_TYPE, null, null, null, getActivity(),
                    new AccountManagerCallback<Bundle>() {
                        public void run(AccountManagerFuture<Bundle> future) {
                            Account[] accounts = AccountManager.get(
                                    getActivity()).getAccountsByType(
                                    ACCOUNT_TYPE);
                            if (accounts.length > 0) {
                                String name = accounts[0].name;
                                fr_no_register.setVisibility(View.GONE);
                            }
                        }
                    }, null);


        } else {
            showDialog(DIALOG_NO_CONNECT_REGISTER);
        }
    }

    /**
     * Same flow as signIn, except that an options bundle with START_POSITION_FOR_OUTREG set to 1
     * is passed to the authenticator.
     */
    private void createAccount() {
        AccountManager acm = AccountManager.get(getActivity());
        if (isOnline) {
            Bundle b = new Bundle(1);
            b.putInt(START_POSITION_FOR_OUTREG, 1);
            acm.addAccount(ACCOUNT_TYPE, null, null, b, getActivity(),
                    new AccountManagerCallback<Bundle>() {
                        public void run(AccountManagerFuture<Bundle> future) {
                            Account[] accounts = AccountManager.get(
                                    getActivity()).getAccountsByType(
                                    ACCOUNT_TYPE);
                            if (accounts.length > 0) {
                                String name = accounts[0].name;
                                fr_no_register.setVisibility(View.GONE);
                            }
                        }
                    }, null);


        } else {
            showDialog(DIALOG_NO_CONNECT_REGISTER);
        }
    }

    @Override
    public void onResume() {
        Log.d("AppCategory", "resume");
        super.onResume();
    }

    /**
     * Binds one App to a recycled row. The icon path is install URI + ICON_FOLDER + icon name: an
     * existing non-empty file is loaded, a missing file falls back to the system default app icon,
     * and a null or empty icon name uses the app's own R.drawable.icon. Icon errors are only
     * logged.
     */
    public void setApp(App a, ViewHolder holder) {
        if (a != null) {
            holder.m_vwAppText.setText(a.getName());
            holder.m_vwAppDesc.setText((a.getDescription()));
            try {

                holder.m_icon.setVisibility(View.VISIBLE);
                DrawableManager dm = new DrawableManager();
                if (a.getIcon() != null && !"".equals(a.getIcon())) {

                    String url = a.getInstallURI() + AppCategory.ICON_FOLDER
                            + a.getIcon();

                    File icn = new File(url);

                    if (icn != null && icn.exists() && icn.length() > 0) {
                        holder.m_icon.setImageDrawable(dm.fetchDrawable(url));
                    } else
                        holder.m_icon
                                .setImageResource(android.R.drawable.sym_def_app_icon);
                } else {
                    holder.m_icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.icon));

                }
            } catch (Exception e) {
                Log.d("WWW", "error is " + a.getIcon());
            }

            // Visibility is reset on every bind because row views are reused and may still show a
            // previous App's state.
            holder.stat_img.setVisibility(View.GONE);

            holder.m_ch.setVisibility(View.VISIBLE);
            holder.m_size.setVisibility(View.INVISIBLE);

            // An installed, current app hides its checkbox and shows a check image; an app with an
            // update keeps the checkbox but draws it with the checker_new background.
            if (a.isInstalled() && !a.isUpdate()) {
                holder.m_ch.setVisibility(View.INVISIBLE);
                holder.stat_img.setImageResource(R.drawable.check);
                holder.stat_img.setVisibility(View.VISIBLE);
            } else if (a.isUpdate()) {
                holder.m_ch.setVisibility(View.VISIBLE);
                holder.m_ch.setButtonDrawable(R.color.full_trans);
                holder.m_ch.setBackgroundResource(R.drawable.checker_new);

            }

            holder.m_ch
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {

                            // Posts (1, state) for apps whose top is "download" and (0, state) for
                            // the rest; the App's check flag is stored before the message is
                            // queued, so the handler's adapter scan sees it.
                            Message localMessage = new Message();
                            localMessage.arg1 = 0;
                            localMessage.arg2 = 0;

                            App a = (App) buttonView.getTag();

                            if (a.getTop().equals("download")) {
                                localMessage.arg1 = 1;
                            }

                            if (isChecked) {
                                localMessage.arg2 = 1;
                            }

                            a.setCheck(isChecked);

                            my_handler.sendMessage(localMessage);

                        }

                    });

            // The tag must be set before setChecked, because setChecked fires this listener when
            // the recycled checkbox's state differs, and the listener reads the App from the tag.
            holder.m_ch.setTag(a);

            holder.m_ch.setChecked(a.getCheck());
        }
        // The info button opens the detail dialog for the App stored in its tag.
        holder.btnInfo.setTag(a);
        holder.btnInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog((App) v.getTag());
            }
        });

    }

    /**
     * Parses the byte count as a double and divides by 1024 up to three times, stopping below
     * 1024, then formats with that unit. Example: "5242880" gives 5120, then 5, so "%.1f MB" gives
     * "5.0 MB". Null gives "0", and a non-numeric string throws NumberFormatException.
     */
    private static String getFriendlySize(String size) {
        String r = "0";
        if (size != null) {
            Double dSize = new Double(size);
            String[] units = new String[]{"%.0f B", "%.0f KB", "%.1f MB",
                    "%.2f GB"};
            int idx = 0;
            for (idx = 0; idx < units.length - 1; idx++) {
                if (dSize < 1024)
                    break;
                dSize = 100 * dSize / 1024 / 100.0;
            }
            r = String.format(units[idx], dSize);
        }
        return r;
    }

    @Override
    public void onClick(View v) {
        Log.d("click", "btn is = " + String.valueOf(v.getId()));
    }

    @Override
    public void onTaskComplete(Task task) {
        if (task == null) {
            return;
        }
        if (task.getApps() != null) {
            Log.d("TASK", "task finished result is " + task.getApps().size());

            if (task.getApps().size() > 0) {

                if (m_task.equals("local")) {
                    adapter.addAll(task.getApps());
                    if (appContext != null) {
                        if (detail_info != null)
                            detail_info.setVisibility(View.VISIBLE);
                        appContext.setText(adapter.getItem(0).getDescription());
                        appIcon.setImageDrawable(getIcon(adapter.getItem(0)));
                        appName.setText(adapter.getItem(0).getName());
                    }
                    // Counts rows that are not installed or have an update, using the flags each
                    // App carries now; getView sets those flags only as rows bind.
                    int need = 0;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        App a = adapter.getItem(i);
                        if (!a.isInstalled() || a.isUpdate()) {// not installed or outdated
                            need++;
                        }

                    }

                    // arg1 0 with arg2 left at 0 makes the handler rescan the adapter's check
                    // marks and refresh the install button text. The message is queued, so this
                    // runs after the new items are in the adapter. A flag left from an earlier load
                    // is cleared the same way when nothing needs installing.
                    if (need > 0 || local > 0) {
                        Message localMessage = new Message();
                        localMessage.arg1 = 0;
                        my_handler.sendMessage(localMessage);
                    }
                }
            } else {
                if (m_task.equals("local") || m_task.equals("download")) {
                    if (m_task.equals("local")) {
                        // The description "local" makes getView show the no-preloaded message
                        // instead of the regional-not-found text.
                        adapter.add(new App("no_preloaded", m_task, "local",
                                "local", "local", false));
                        no_preloaded_app.setVisibility(View.VISIBLE);

                        if (detail_info != null) {
                            detail_info.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }
        Log.d("AppCategory", " task is = " + m_task);

        Log.d("AppCategory", "count is = " + adapter.getCount());

        if (m_task.equals("local")) {
            if (isRegister && isOnline) {
            }
        } else {
            // The download step finished, so the install dialog now takes the checked apps.
            if (m_task.equals("down")) {
                showDialog(DIALOG_INSTALL);
            }
        }
    }

    /**
     * Caches the views of a normal app row; it is stored as the row view's tag, so recycled rows
     * skip findViewById.
     */
    static class ViewHolder {
        protected TextView m_vwAppText;
        protected TextView m_vwAppDesc;

        protected TextView m_vwinstall;
        protected TextView m_size;
        protected ImageView stat_img;
        protected ImageView m_icon;
        protected CheckBox m_ch;
        protected ImageButton btnInfo;

    }

    /**
     * Resolves an App's icon as setApp does, except that apps whose top is "download" read from
     * DOWNLOAD_PATH's icon folder, which is created here if absent.
     */
    public Drawable getIcon(App a) {
        DrawableManager dm = new DrawableManager();
        Drawable bitmap;

        if (a.getIcon() != null && !"".equals(a.getIcon())) {
            String url;

            url = a.getInstallURI() + AppCategory.ICON_FOLDER + a.getIcon();

            if (a.getTop().equals("download")) {
                url = AppCategory.DOWNLOAD_PATH + AppCategory.ICON_FOLDER
                        + a.getIcon();

            }

            File icon_folder = new File(AppCategory.DOWNLOAD_PATH
                    + AppCategory.ICON_FOLDER);
            if (!icon_folder.exists())
                icon_folder.mkdir();

            File icn = new File(url);

            if (icn.exists() && icn.length() > 0) {
                bitmap = dm.fetchDrawable(url);
            } else {
                bitmap = getActivity().getResources().getDrawable(
                        android.R.drawable.sym_def_app_icon);
            }

        } else
            bitmap = getResources().getDrawable(R.drawable.icon);
        return bitmap;
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates every row layout itself.
     */
    class AppArrayAdapter extends ArrayAdapter<App> {

        Context mContext;

        public AppArrayAdapter(Context context) {
            super(context, 0);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder;
            App app = getItem(position);
            // Installed state comes from matching the App id against installed package names from
            // getAppList. Binds re-derive the check mark until an update is flagged: installed apps
            // are unchecked, and apps with a newer catalog version are flagged and checked once, so
            // the user's later choice stays.
            if (!app.isUpdate() && AppCategory.this.systemApks.containsKey(app.getId())) {
                app.setInstalled(true);
                app.setCheck(false);
                PackageInfo appInfo = AppCategory.this.systemApks.get(app
                        .getId());

                // A catalog version of 0 skips the comparison. Example: catalog version 12 against
                // installed versionCode 10 flags an update and checks the row. If the package has
                // since been removed, NameNotFoundException is logged and the app stays marked
                // installed.
                if (app.getVersion() != 0) {
                    try {
                        int curr_version = getActivity().getPackageManager()
                                .getPackageInfo(appInfo.packageName, 0).versionCode;

                        if (app.getVersion() > curr_version) {
                            app.setUpdated(true);
                            app.setCheck(true);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }

            // Placeholder rows are recognised by name and inflated fresh on each call: "separate"
            // is a section header whose description picks common or regional text, "separate_chk"
            // shows the regional check layout, and "no_preloaded" shows an empty-list message.
            if (app.getName().equals("separate")) {
                view = View.inflate(getActivity(), R.layout.separate, null);

                TextView tv_name = (TextView) view.findViewById(R.id.appName);
                TextView tv_desc = (TextView) view.findViewById(R.id.appContext);

                if (app.getDescription().equals("local")) {
                    tv_name.setText(R.string.common_aps);
                    tv_desc.setText("");
                } else {
                    tv_name.setText(R.string.regional_aps);
                    tv_desc.setText(R.string.regional_aps_desc);
                }

            } else if (app.getName().equals("separate_chk")) {
                view = View.inflate(getActivity(), R.layout.regional_check, null);
            } else if (app.getName().equals("no_preloaded")) {
                view = View.inflate(getActivity(), R.layout.no_preloaded, null);
                TextView tv_name = (TextView) view.findViewById(R.id.appName);
                if (app.getDescription().equals("local")) {
                    tv_name.setText(R.string.no_preloaded_app);
                    // On dual layouts the detail and preloaded views are hidden; otherwise the
                    // whole list is hidden, leaving the no-preloaded message.
                    no_preloaded_app.setVisibility(View.VISIBLE);
                    if (isDual) {
                        detail_info.setVisibility(View.GONE);
                        no_preloaded_app.setVisibility(View.VISIBLE);
                        preloaded_app_view.setVisibility(View.GONE);
                    } else {
                        m_vwAppList.setVisibility(View.GONE);
                    }
                } else {
                    tv_name.setText(R.string.regional_not_found);
                }
            } else {
                // A normal row reuses convertView and its ViewHolder tag when one is given, and
                // inflates and caches the views otherwise.
                if (convertView == null) {
                    holder = new ViewHolder();

                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.item, null);

                    holder.m_vwAppText = (TextView) view
                            .findViewById(R.id.appName);
                    holder.m_vwAppDesc = (TextView) view
                            .findViewById(R.id.appContext);
                    holder.stat_img = (ImageView) view
                            .findViewById(R.id.stat_img);
                    holder.m_vwinstall = (TextView) view
                            .findViewById(R.id.installed);
                    holder.m_icon = (ImageView) view.findViewById(R.id.appIcon);
                    holder.m_ch = (CheckBox) view.findViewById(R.id.checkBox1);

                    holder.m_size = (TextView) view.findViewById(R.id.fileSize);
                    holder.btnInfo = (ImageButton) view.findViewById(R.id.btnInfo);
                    view.setTag(holder);
                } else view = convertView;

                holder = (ViewHolder) view.getTag();

                setApp(app, holder);

                view.setClickable(true);
                // A row click shows the App in the detail pane and toggles the checkbox only for
                // apps that are not installed or need an update. Toggling fires the checkbox
                // listener, so the handler counts the change.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder hold = (ViewHolder) v.getTag();
                        App app = (App) hold.m_ch.getTag();

                        if (app != null) {

                            if (appContext != null) {
                                detail_info.setVisibility(View.VISIBLE);
                                appContext.setText(app.getDescription());
                                appIcon.setImageDrawable(getIcon(app));
                                appName.setText(app.getName());
                            }
                            if (!app.isInstalled() || app.isUpdate()) { // not installed or outdated
                                hold.m_ch.toggle();
                            }
                        }
                    }

                });
            }

            return view;
        }

    }

    /**
     * Returns true unless switching on a disabled Wi-Fi radio failed. With no WifiManager, or a
     * radio in any state other than disabled, it returns true without acting.
     */
    private boolean tryEnablingWifi() {
        boolean wifiEnabled = true;
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                wifiEnabled = wifiManager.setWifiEnabled(true);
            }
        }
        return wifiEnabled;
    }

    /**
     * Builds and shows a detail dialog for one App; the version line is filled only for a nonzero
     * version and the permission list only when its text is non-empty. The dialog is returned
     * already showing.
     */
    public AlertDialog showDialog(App app) {
        View lView = View.inflate(getActivity(), R.layout.app_detail, null);
        // fill the app detail view
        {
            TextView tv = (TextView) lView.findViewById(R.id.appContext);
            tv.setText(app.getDescription());
            // update version info to dialogue
            String ver = "" + app.getVersion();
            if (!ver.equals("0")) {
                ver = getResources().getString(R.string.version) + ": " + ver;
                ((TextView) lView.findViewById(R.id.version)).setText(ver);
            }
            // update permissions info to dialogue
            String permission = app.getPermission();
            if (permission.length() > 0) {
                permission = getResources().getString(R.string.permission) + "\n" + permission;
                ((TextView) lView.findViewById(R.id.permission_list)).setText(permission);
            }
        }
        AlertDialog.Builder lBuild = new AlertDialog.Builder(getActivity())
                .setView(lView)
                .setCancelable(true);
        {
            View tView = View.inflate(getActivity(), R.layout.app_title, null);
            ImageView dr = (ImageView) tView.findViewById(R.id.title_appIcon);
            dr.setImageDrawable(getIcon(app));
            TextView tv = (TextView) tView.findViewById(R.id.title_appTitle);
            tv.setText(app.getName());
            lBuild.setCustomTitle(tView);
        }
        lBuild.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog lAlertDialog = lBuild.create();
        lAlertDialog.show();
        return lAlertDialog;
    }

    /**
     * Builds a new dialog through createDialog and shows it right away.
     */
    public void showDialog(int id) {
        createDialog(id).show();
    }

    // The install dialog's dismiss listener moves the wizard on, once, however it ends.
    @Override
    public void onError(int state) {
        Log.d("AppCategory", "onError " + state);
    }

    @Override
    public void onSuccess(int state) {
        Log.d("AppCategory", "onSuccess " + state);
    }

    @Override
    public void onStarting() {
        Log.d("AppCategory", "onStarting");
    }

    /**
     * Only logs; loading on show is done in setUserVisibleHint.
     */
    public void initOnShow() {
        Log.d("AppCategory", "programm init ON SHOW");
    }
}
