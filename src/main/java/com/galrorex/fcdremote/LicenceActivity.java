/*
 * Shows the licence and reports the user's choice to the caller: RESULT_OK on accept and
 * RESULT_CANCELED on exit, finishing in both cases.
 */
package com.galrorex.fcdremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class LicenceActivity extends Activity implements View.OnClickListener
{
    
	Button btnAccept, btnExit;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licence);
        
        
        btnExit = (Button) findViewById(R.id.btnExit);
        btnAccept = (Button) findViewById(R.id.btnAccept);
        
        
        btnExit.setOnClickListener(this);
        btnAccept.setOnClickListener(this);
    	
    }

	@Override
	public void onClick(View view) 
	{
		
		// The two ids are distinct, so at most one branch runs per click.
		if( view.getId() == R.id.btnExit )
		{
			//Exit
			setResult(RESULT_CANCELED);
			finish();
		}
		
		
		if( view.getId() == R.id.btnAccept )
		{
			//Accept licence
			setResult(RESULT_OK);
			finish();
		}
		
		
	}
	
	
}
