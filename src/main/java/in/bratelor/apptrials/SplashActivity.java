/*
 * Shows no screen of its own: on creation it starts HomeActivity and finishes, so back from home
 * does not return here.
 */
package in.bratelor.apptrials;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

}
