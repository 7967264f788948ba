/*
 * Shows a two-button screen: one button opens UserMsgActivity preset to a fixed recipient, and the
 * other closes the screen.
 */
package selnotia.seldefen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import selnotia.basic.SelnotiaBaseActivity;
import selnotia.sns.UserMsgActivity;

public class HuashuoShequnCreatorActivity extends SelnotiaBaseActivity{
    View msgBtn = null;
    View cancelBtn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.huashuo_shequn_create);
        initWidget();
    }

    void initWidget(){
        msgBtn = findViewById(R.id.msg_btn);
        cancelBtn = findViewById(R.id.cancel_btn);

        msgBtn.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                Intent i = new Intent(HuashuoShequnCreatorActivity.this, UserMsgActivity.class);
                // Fixed uid and display name, so this screen always opens a conversation with the
                // same recipient.
                i.putExtra("uid", "10002");
                i.putExtra("name", "管理员");
                startActivity(i);
            }
        });
        cancelBtn.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // Closing only finishes this activity, returning to whatever started it.
                finish();
            }
        });
    }
}
