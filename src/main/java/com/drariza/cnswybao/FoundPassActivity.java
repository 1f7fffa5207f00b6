/*
 * Lets a user reset a forgotten password using a phone number and a texted code. The send button
 * makes a random six-digit code, stores it with the phone number, and sends it by SMS through
 * SendDuanXinTask. The reset button checks the form against that stored state, then posts an
 * updatepassword request through FoundPassTask. Both tasks show a progress dialog before their
 * background call and dismiss it when the result string comes back on the UI thread. So a code
 * must be sent before a reset can pass the checks, and initSystemBar only sets the status bar
 * style for the layout.
 */
package com.drariza.cnswybao;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

public class FoundPassActivity extends Activity {
    private EditText et_phoneEditText = null;
    private EditText et_yangzhengmaEditText = null;
    private EditText et_password1 = null;
    private EditText et_password2 = null;
    private Button bt_sendyangzhengmaButton = null;
    private Button bt_foundpassButton = null;

    /**
     * Latest generated code as text. It stays null until the send button accepts a number, which
     * is how the reset handler detects that no code was sent.
     */
    private String hadsendyanzhengmaString = null;
    /**
     * Phone number read on the last send press, set even when that press is rejected as invalid.
     * It starts empty rather than null so compareTo in the reset handler can always run.
     */
    private String codesentphoneString="";

    /**
     * Posts the password update off the UI thread. params[0] is the query string already
     * URL-encoded in onCreate.
     */
    private class FoundPassTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            dialog = ProgressDialog.show(FoundPassActivity.this,"","正在处理数据，请稍候...");
        }

        @Override
        protected void onPostExecute(String webcontents)
        {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Only an exact "success" counts. The two known error codes are turned into readable
            // messages, and any other string is shown as it came back after the failure prefix.
            if (webcontents.compareTo("success")==0) {
                View okaydlgView = LayoutInflater.from(FoundPassActivity.this).inflate(R.layout.okdlg, null);
                // The success dialog ignores back and outside touches, so its OK button is the
                // only way out, and that button also finishes this activity.
                final AlertDialog adDialog = new AlertDialog.Builder(FoundPassActivity.this)
                        .setCancelable(false)
                        .setView(okaydlgView)
                        .create();
                adDialog.setCanceledOnTouchOutside(false);
                adDialog.show();
                // The width is applied after show(), once the dialog window exists; the height
                // wraps the content.
                adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView title = (TextView)okaydlgView.findViewById(R.id.tv_okaydlgtitle);
                title.setText("处理成功!\n请用新密码登录");
                Button okaybtnButton = (Button)okaydlgView.findViewById(R.id.bt_okaydlgok);
                okaybtnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        adDialog.cancel();
                        finish();
                    }
                });
            }
            else {
                if (webcontents.compareTo("error//phone")==0) {
                    webcontents = "此用户不存在";
                }
                else if (webcontents.compareTo("error//updatepassword")==0) {
                    webcontents = "数据库读写失败";
                }
                final AlertDialog alertDialog = new AlertDialog.Builder(FoundPassActivity.this)
                        .setMessage("请求失败? - "+webcontents)
                        .setPositiveButton(R.string.okay, null)
                        .create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected  String doInBackground(String... params)
        {
            String webparamstring = params[0];
            return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_passwordpage,webparamstring);
        }
    }

    /**
     * Sends the code by SMS in the background. params[0] is the phone number and params[1] the
     * full message text; any result other than "success" shows the failure toast.
     */
    private class SendDuanXinTask extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            dialog = ProgressDialog.show(FoundPassActivity.this,"","正在发送验证码，请稍候...");
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (result.compareTo("success")==0) {
                Toast.makeText(FoundPassActivity.this, "发送成功!", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(FoundPassActivity.this, "发送失败?", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected  String doInBackground(String... params) {
            String phoneString = params[0];
            String duanxinString = params[1];

            return WebPostAndroidWorker.sendDuanXinCode(phoneString, duanxinString);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foundpass);
        initSystemBar(this);

        et_phoneEditText = (EditText)findViewById(R.id.edit_phone);
        et_yangzhengmaEditText = (EditText)findViewById(R.id.edit_yanzhengma);
        et_password1 = (EditText)findViewById(R.id.edit_password1);
        et_password2 = (EditText)findViewById(R.id.edit_password2);
        bt_sendyangzhengmaButton = (Button)findViewById(R.id.bt_sendyanzhengma);
        bt_sendyangzhengmaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                codesentphoneString = et_phoneEditText.getText().toString();
                // Only the length is checked, not the characters. For example, a 10-digit number
                // is rejected, while any 11-character entry is accepted.
                if (11 == codesentphoneString.length()) {
                    // six-digit verification code, 100000..999999
                    int mobile_code=100000+new SecureRandom().nextInt(900000);
                    hadsendyanzhengmaString = String.valueOf(mobile_code);
                    String content=new String("您的验证码是：【"+mobile_code+"】。请不要把验证码泄露给其他人。如非本人操作，可不用理会！感谢你使用我们的服务！");
                    SendDuanXinTask sendMsgTask = new SendDuanXinTask();
                    String[] paramers = {codesentphoneString, content};
                    sendMsgTask.execute(paramers);
                }
                else {
                    Toast.makeText(FoundPassActivity.this, "电话号码无效!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        bt_foundpassButton = (Button) findViewById(R.id.bt_registernewuser);
        bt_foundpassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final String newphoneString = et_phoneEditText.getText().toString();
                final String newyangzhengmaString = et_yangzhengmaEditText.getText().toString();
                String newpassword1 = et_password1.getText().toString();
                String newpassword2 = et_password2.getText().toString();

                // The checks run in this order and stop at the first failure with a toast, so
                // nothing is posted until a code exists, the phone number is unchanged, the code
                // matches, and both passwords are valid and equal.
                if (hadsendyanzhengmaString == null) {
                    Toast.makeText(FoundPassActivity.this, "请发送验证码!", Toast.LENGTH_SHORT).show();
                }
                else if (codesentphoneString.compareTo(newphoneString)!=0) {
                    Toast.makeText(FoundPassActivity.this, "电话号码与接收验证码的不一样!", Toast.LENGTH_SHORT).show();
                }
                else if (hadsendyanzhengmaString.compareTo(newyangzhengmaString)!=0) {
                    Toast.makeText(FoundPassActivity.this, "验证码错误!", Toast.LENGTH_SHORT).show();
                }
                else if ((newpassword1.length()<6) || (newpassword2.length()<6)) {
                    Toast.makeText(FoundPassActivity.this, "密码至少6位数!", Toast.LENGTH_SHORT).show();
                }
                else if (newpassword1.compareTo(newpassword2)!=0) {
                    Toast.makeText(FoundPassActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
                }
                else {
                    FoundPassTask foundpassTask = new FoundPassTask();
                    // Both values are passed through Uri.encode so that characters such as & or =
                    // cannot split the query. For example, a password "a&b" is sent as "a%26b".
                    String paramString = "code=updatepassword&phone="+Uri.encode(newphoneString)+"&newpassword="+Uri.encode(newpassword1);
                    String[] paramers = {paramString};
                    foundpassTask.execute(paramers);
                }
            }
        });

    }

    /**
     * Has an effect only on API 19 (KitKat) and above; on older versions the window is left
     * unchanged.
     */
    public static void initSystemBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(activity, true);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Only FLAG_TRANSLUCENT_STATUS is set or cleared, and the other window flags are kept. The
        // changed attributes take effect only once they are written back through setAttributes.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

}
