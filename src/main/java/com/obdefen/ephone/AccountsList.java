/*
 * Shows the SIP accounts held in StartService.Accounts as a checkable list and lets the user
 * register, unregister, edit, delete, reorder and add them. A tap toggles registration through the
 * general singleton and saves the account through a short-lived AccountProvider. A long press
 * opens a confirm dialog whose choice edits, deletes or moves an account to the top, and delete
 * and move then renumber priorities so they match list order. The static statehandler receives
 * registration results by list index, and refresh redraws the list and sends menu.mhandler the id
 * of the first registered account. The adapter draws the shared list itself, so each change is
 * made to that list before refresh is called.
 */
package com.obdefen.ephone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.obdefen.ephone.controller.AccountAdapter;
import com.obdefen.ephone.util.ObdefenUtils;
import com.rallanex.asip.general.general;

public class AccountsList extends Activity {

    private static final String TAG = "AccountsList";
    private ListView AllAccount;
    /**
     * The activity handed to each new AccountProvider.
     */
    private Activity mcontext;
    /**
     * Replaced by a new provider for each write and closed right after.
     */
    private AccountProvider db;

    private Button AddAccount;
    /**
     * Static so that the static refresh can reach it; null until onCreate has run.
     */
    public static AccountAdapter adapter;

    LayoutInflater mInflater;
    private Context context = this;
    private AudioManager audioManager;
    /** Menu item for deleting account */
    public static final int MENU_ITEM_DELETE = Menu.FIRST;
    /** Menu item for inserting account */
    public static final int MENU_ITEM_INSERT = Menu.FIRST + 1;
    /**
     * Set by refresh to the first registered account, or null when there is none.
     */
    static Account sipaccount;
    /**
     * Stays null until onCreate assigns it.
     */
    public static Handler statehandler = null;

    /**
     * Reads the same "sipsetting" preferences file that BootReceiver reads.
     */
    private static SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mcontext = this;

        setContentView(R.layout.sipaccount);

        audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        // While this screen is in front, the volume keys change the ring volume.
        setVolumeControlStream(AudioManager.STREAM_RING);

        sharedPreferences =getSharedPreferences("sipsetting", MODE_PRIVATE);

        Intent intent = getIntent();
        intent.getData();

        AllAccount = (ListView) findViewById(R.id.addsipaccount_listview);
        AddAccount = (Button) findViewById(R.id.addsipaccount);

        // The adapter wraps StartService.Accounts itself, so list positions match indexes into
        // that list and changes show after notifyDataSetChanged.
        adapter = new AccountAdapter(AccountsList.this, R.layout.mylist, StartService.Accounts);

        AllAccount.setAdapter(adapter);
        AllAccount.setCacheColorHint(0);
        // Multiple choice lets several accounts be checked, and so registered, at the same time.
        AllAccount.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Built in onCreate on the main thread, so its messages are handled there and may update
        // views and show dialogs.
        statehandler = new Handler() {
            public void handleMessage(Message msg) {
                // msg.what is an index into StartService.Accounts; -1 reports an error that
                // belongs to no account.
                if (msg.what != -1) {
                    Account acc = StartService.Accounts.get(msg.what);
                    // registered equal to 1 counts as success; any other value refreshes the list
                    // and shows the failure dialog.
                    switch (acc.registered) {
                        case 1://sucess
                            View x = adapter.getView(msg.what, null, null);
                            CheckedTextView checktext = (CheckedTextView) x.findViewById(R.id.checked_text1);
                            checktext.setTextColor(Color.BLACK);
                            refresh();
                            break;
                        default:// fail
                            refresh();
                            String title = getString(R.string.attention);
                            String message = getString(R.string.regfail);
                            AlertDialog.Builder builder =
                                    ObdefenUtils.getInstance().buildDialog(context,
                                            title, message);
                            // The listener is empty, so the button only closes the dialog.
                            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                            break;
                    }

                } else { // updated error
                    String title = getString(R.string.attention);
                    String message = getString(R.string.regfail);
                    AlertDialog.Builder builder =
                            ObdefenUtils.getInstance().buildDialog(context,
                                    title, message);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
                }
                super.handleMessage(msg);
            }
        };

        AllAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                // arg2 is the tapped position, which is also the account's index in
                // StartService.Accounts.
                Account acc = StartService.Accounts.get(arg2);
                arg0.getChildAt(arg2);
                CheckedTextView cb = (CheckedTextView) arg1.findViewById(R.id.checked_text1);

                String domain = acc.domain;
                String username = acc.username;
                String password = acc.password;
                String server = acc.proxyserver;
                String authusername = acc.authuser;
                int enablenatdet = acc.nat;
                int timeout = acc.timeout;
                String Display = acc.displayname;
                Log.v("accountlist color1", cb.getText() + "");
                // The row's checked state before the tap decides the action: unchecked registers
                // the account, checked unregisters it.
                if (!cb.isChecked()) {
                    Log.v("accountlist", "ischeck");

                    // The id returned here is kept in regid so that CallUnregister can later name
                    // this registration; "*" is passed unchanged.
                    acc.regid =
                            general.getInstance().CallRegisterSync(domain, username, Display, authusername,
                                                                   password, "*", server, timeout, enablenatdet);
                    cb.setChecked(true);
                    // needreg is saved to the database together with every other field of the
                    // account.
                    acc.needreg = 1;
                    db = new AccountProvider(mcontext);
                    db.update(acc);
                    db.close();
                } else {
                    // Unregisters using the stored regid, then clears the local state: regid
                    // becomes -1, registered becomes 0 and the result text becomes empty.
                    general.getInstance().CallUnregister(acc.regid);
                    acc.needreg = 0;
                    acc.registered=0;
                    acc.resultstr="";
                    acc.regid=-1;
                    db = new AccountProvider(mcontext);
                    db.update(acc);
                    db.close();
                    cb.setTextColor(Color.BLACK);
                    refresh();
                }
            }
        });

        AllAccount.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Copied into final locals so the nested dialog listeners can use them after this
                // method returns.
                final Account acc = StartService.Accounts.get(position);
                final int idset = (int) id;
                final int positon = position;
                String title = getString(R.string.More);
                AlertDialog.Builder dialog =
                        ObdefenUtils.getInstance().buildDialog(context,
                                title, null);
                dialog.setItems(R.array.items_sipeditlist,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, final int which) {

                                // which is the index of the chosen entry in items_sipeditlist, and
                                // the switch below expects edit, delete and move to top at indexes
                                // 0, 1 and 2.
                                String[] edit = getResources().getStringArray(R.array.items_sipeditlist);
                                String title = getString(R.string.Sureto) + edit[which] + "?";
                                AlertDialog.Builder alert =
                                        ObdefenUtils.getInstance().buildDialog(context,
                                                title, null);
                                alert.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        switch (which) {
                                            case 0: {
                                                String action = getIntent().getAction();
                                                // Edit starts only when this activity was not
                                                // launched to pick or fetch content.
                                                if (!Intent.ACTION_PICK.equals(action) &&
                                                    !Intent.ACTION_GET_CONTENT.equals(action)) {
                                                    // Launch activity to edit the account
                                                    Intent intent2 = new Intent();
                                                    intent2.setAction(Intent.ACTION_EDIT);
                                                    intent2.putExtra("acc_id", acc.id);
                                                    Log.v("accountlist", "account id" + acc.id);
                                                    // The account id travels both in the data URI and in
                                                    // the "acc_id" extra.
                                                    intent2.setDataAndType(Uri.parse("content://com.rallanex.asip.Account/"
                                                            + "Account/" + acc.id), "com.rallanex.asip/edit");
                                                    startActivity(intent2);
                                                }
                                            }
                                            break;
                                            // Deletes the database row, removes the list entry,
                                            // unregisters the account, then renumbers what is
                                            // left.
                                            case 1:
                                                db = new AccountProvider(mcontext);
                                                db.delete(acc);

                                                StartService.Accounts.remove(positon);

                                                general.getInstance().CallUnregister(acc.regid);

                                                // Renumber the priorities of the remaining accounts
                                                for (int i = 0; i < StartService.Accounts.size(); i++) {
                                                    Account tacc = StartService.Accounts.get(i);
                                                    tacc.priority = i;
                                                    db.update(tacc);
                                                }
                                                db.close();
                                                refresh();
                                                Log.v("AccountList", "" + idset);
                                                break;

                                            case 2: // Move the account to the top of the list
                                                // Moving works as a removal followed by an insert at
                                                // index 0: [A, B, C] with position 2 becomes [C, A,
                                                // B], and the loop below gives C priority 0, A 1 and
                                                // B 2, so query's default order returns the same
                                                // order.
                                                StartService.Accounts.remove(positon);
                                                Log.v("AccountsList", "After delete Account size=" + StartService.Accounts
                                                        .size());
                                                StartService.Accounts.add(0, acc);
                                                Log.v("AccountsList", "After add Account size=" + StartService.Accounts
                                                        .size());

                                                db = new AccountProvider(mcontext);
                                                for (int i = 0; i < StartService.Accounts.size(); i++) {
                                                    Account tacc = StartService.Accounts.get(i);
                                                    tacc.priority = i;
                                                    db.update(tacc);
                                                }

                                                db.close();
                                                Log.v("arraylist size", "" + StartService.Accounts.size());
                                                refresh();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                            }
                        });
                // Returning true consumes the long press, so the item click listener is not also
                // run.
                dialog.show();
                return true;
            }
        });

        AddAccount.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent();
                // Starts whichever activity handles ACTION_INSERT for this type; the new account
                // is not added to the list here.
                intent.setAction(Intent.ACTION_INSERT);
                intent.setType("com.rallanex.asip/insert");
                startActivity(intent);
            }
        });
    }

    /**
     * Static, and it calls adapter directly, so it requires that onCreate has already run.
     */
    public static void refresh() {
        adapter.notifyDataSetChanged();

        Message accountstation = new Message();
        // what stays 0 when no account is registered; otherwise it carries that account's database
        // id, not its list index as statehandler uses.
        accountstation.what = 0;
        sipaccount = StartService.getFirstRegisteredAccount();
        if (sipaccount != null)
            accountstation.what = sipaccount.id;
        menu.mhandler.sendMessage(accountstation);
        Log.v("account list  handler", accountstation + "");
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Redraws the list and resends the registered-account id each time the activity becomes
        // visible.
        refresh();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // AsipService clears this flag in its onCreate; it is set here while the accounts screen
        // is in front.
        StartService.menuContext = true;
        refresh();
        // When the service connection is bound, it is unbound and the ongoing notification is
        // cancelled, using the same notification id that AsipService posts with.
        if (StartService.mIsBound) {
            Log.v("accoutlist ", StartService.mIsBound + "");
            getApplicationContext().unbindService(StartService.mConnection);
            StartService.mIsBound = false;

            AsipService.mNM.cancel(331079241);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press counts, not key repeats. The press switches to the "Dailer" tab
        // instead of closing the activity, and it is consumed even when tabHost is null.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (asip.tabHost != null)
                asip.tabHost.setCurrentTabByTag("Dailer");

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
