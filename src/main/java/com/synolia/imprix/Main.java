/*
 * Hosts the image editing screen: a Project view, rows of buttons and two sliders, each wired to a
 * listener object that is given this activity. An image comes from a shared stream, from a path
 * kept across recreation, or from the SelectSource picker started with request 37450. It is
 * decoded downsampled and handed to project.setSourceBitmap, and the button matching the project's
 * selection is highlighted. The path and work directory go into the saved bundle, while the bitmap
 * itself is handed over in memory across configuration changes. Static helpers give the listener
 * classes access to private members, and BACK must be pressed twice to leave.
 */
package com.synolia.imprix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.synolia.imprix.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Main extends Activity {
	// Controls
    ImageView leftButton = null, rightButton = null;
    /**
     * The five part buttons map to selection indices 0 to 4 in getButton.
     */
    ImageView partUButton = null, partBButton = null;
    ImageView partHButton = null, partVButton = null;
    ImageView partGButton = null, rotateCwButton = null;
    ImageView rotateCcwButton = null, mirrorButton = null;
    private TableLayout buttonsLayout = null;
    private ImSlider colorSlider = null;
    private ImSlider sizeSlider = null;
	// Helper objects
	Project project = null;
	private Drawable normalBackground = null;
	private Drawable highlightBackground = null;
	// State variables
	private String workDir = "";
	/**
	 * Deleted when the activity started with request 37451 returns, unless it is empty.
	 */
	String cameraFile = "";
	private Uri streamUri = null;
	/**
	 * Null when no path is known; set to empty once an image came from a stream or from a camera
	 * file that was deleted.
	 */
	private String imagePath = null;
	/**
	 * After loading, this holds the project's own source bitmap, read back from it.
	 */
	private Bitmap bitmap = null;
	/**
	 * -1 means no button is highlighted.
	 */
	private int selectedButton = -1;
	// Flags
	boolean backPressed = false;
	// Listeners
	private ProjectListener colorListener = null;
	private ProjectListener sizeListener = null;
	private SaveNameListener saveCallback = null;
	private ExportListener exportListener = null;
	private View.OnClickListener buttonClickListener = null;
    
    
	/**
	 * Read a bitmap from a resource stream or a file. 
	 * If the bitmap exceeds the maximum size allowed, 
	 * then a scale bitmap is read instead. A stream or file that can't be read or decoded throws.
	 */
	private Bitmap decodeBitmap(Uri uri, String fileName) {
        // Decoding takes two passes. The first reads only the bounds, so no pixels are allocated,
        // and the second decodes with the resulting sample size. A 4000 by 3000 file gives scale 4
        // and about 1000 by 750 pixels.
        try {
    		InputStream resolverIs = null;
    		if (null == uri) {
    			resolverIs = new FileInputStream(fileName);
    		} else {
    			resolverIs = getContentResolver().openInputStream(uri);	
    		}
			// Load image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(resolverIs, null, options);
            resolverIs.close();
            // Compute scale factor
            int scale = Project.calcSampleSize(options.outWidth, options.outHeight);
            // Reopen stream
    		if (null == uri) {
    			resolverIs = new FileInputStream(fileName);
    		} else {
    			resolverIs = getContentResolver().openInputStream(uri);
    		}
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            Bitmap scaled = BitmapFactory.decodeStream(resolverIs, null, options);
            resolverIs.close();
            // decodeStream returns null for data it cannot decode; that case becomes an
            // IOException, wrapped like every other failure here.
            if (null == scaled) throw new IOException("Cannot decode the image");
            return scaled;
     	} catch (Exception ex) {
     		throw new IllegalArgumentException(ex);
     	}
	}

        /**
         * Open SelectSource activity
         */
	private void openSelectSource() {
        try {
            Intent fileDialog = new Intent();
            fileDialog.setClass(Main.this, SelectSource.class);
            // The WorkDir extra is passed only when a directory is known.
            if (!"".equals(this.workDir)) {
            	fileDialog.putExtra("WorkDir", this.workDir);
            }
            // onActivityResult matches this request code.
            startActivityForResult(fileDialog, 37450);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

        /**
         * Mark button as selected
         */
	private void selectButton(int buttonIndex) {
		// Deselect old button
		View view = getButton(selectedButton);
		if (null != view) {
			view.setBackgroundDrawable(normalBackground);
		}
		// Select button
		view = getButton(buttonIndex);
		if (null != view) {
			view.setBackgroundDrawable(highlightBackground);
		}
		// Set new selection
		selectedButton = buttonIndex;
	}
	
	
	// Accessors used by the listener classes
	static void applySelection(Main main, int buttonIndex) {
		main.selectButton(buttonIndex);
	}
	
	
	static void saveToFile(Main main, String dir, String fileName) {
		// Saves only once the surface is ready; otherwise the call does nothing and shows nothing.
		if (main.project != null && main.project.surfaceReady) {
			main.project.saveImage(dir, fileName, false);
		}
	}
	
	
	static void showSliders(Main main, boolean visible) {
		main.setSlidersVisible(visible);
	}
	
	
	/**
	 * Toggles the button rows and the colour slider; the size slider keeps its visibility.
	 */
	private void setSlidersVisible(boolean visible) {
            if (buttonsLayout != null) {
		buttonsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (colorSlider != null) {
		colorSlider.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
	}
	
	
	// Map a selection index to its button
	private View getButton(int selection) {
		View view = null;
		switch (selection) {
		case 0:
			view = partUButton;
			break;
		case 1:
			view = partBButton;
			break;
		case 2:
			view = partGButton;
			break;
		case 3:
			view = partVButton;
			break;
		case 4:
			view = partHButton;
			break;
		default:
			break;
		}
		return view;
	}

        /**
         * Recycle the source bitmap and force garbage collector
         */
	private void recycleBitmap() {
		if (null != bitmap) {
			bitmap.recycle();
			bitmap = null;
			// Garbage collection is requested only when a bitmap was actually recycled.
			System.gc();
		}
	}
	
	
	static boolean resetBackPressed(Main main) {
		// Clears the flag and always returns false.
		main.backPressed = false;
		return false;
	}
	
        /**
         * Load image from input bitmap or file
         */
	private void loadImage() {
		// An in-memory bitmap wins over the path. With neither, or when the file cannot be
		// decoded, the picker opens instead.
		if (bitmap != null) { 
			project.setSourceBitmap(bitmap);
			selectButton(project.getSelection());
		} else if (null != imagePath) {
	        // Load file from path
			try {
				Bitmap newBitmap = decodeBitmap(null, imagePath);
				project.setSourceBitmap(newBitmap);
				// Read back because setSourceBitmap may swap in a scaled copy and recycle the
				// decoded one.
				bitmap = project.getSourceBitmap();
				selectButton(project.getSelection());
	        } catch (Exception ex) {
				Log.e("Error", "exception while reading image", ex);
				openSelectSource();
			}
		} else {
			// Open file select dialog
			openSelectSource();
		}
	}
	
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                switch (requestCode) {
                case 37450:
                        // File selection result
                        if (resultCode == RESULT_OK) {
                                // File selected -> Read from selected file
                                int camera = data.getIntExtra("FromCamera", 0);
                                // Only picker results that do not come from the camera update the
                                // work directory.
                                if (0 == camera) {
                                        this.workDir = 
                                                data.getStringExtra("WorkDir");
                                }
                                this.imagePath = data.getStringExtra("FileName");
                                File imageFile = new File(this.imagePath);
                                // A missing file is ignored: the current image stays and nothing
                                // is shown.
                                if (imageFile.exists()) {
                                        recycleBitmap();
                                        loadImage();
                                        // Delete the file taken from the camera
                                        if (1 == camera) {
                                                // A camera file is deleted once loaded, and the path
                                                // is emptied.
                                                imageFile.delete();
                                                this.imagePath = "";
                                        }
                                }
                        } else {
				// Cancelling with no image loaded closes the activity.
				if (bitmap == null) {
					this.finish();
				}
                        }
                        break;
		case 37451:
			// Delete file after camera invoke
			if (!cameraFile.equals("")) {
				File file = new File(cameraFile);
				file.delete();
			}
			break;
		}
       }
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set main view
        setContentView(R.layout.main);
        // Get hooks
        project = (Project) findViewById(R.id.mainGraph);
        leftButton = (ImageView) findViewById(R.id.buttonLeft);
        rightButton = (ImageView) findViewById(R.id.buttonRight);
        rotateCwButton = (ImageView) findViewById(R.id.buttonCW);
        rotateCcwButton = (ImageView) findViewById(R.id.buttonCCW);
        partUButton = (ImageView) findViewById(R.id.buttonU);
        partBButton = (ImageView) findViewById(R.id.buttonB);
        partHButton = (ImageView) findViewById(R.id.buttonH);
        partVButton = (ImageView) findViewById(R.id.buttonV);
        partGButton = (ImageView) findViewById(R.id.buttonG);
        buttonsLayout = (TableLayout) findViewById(R.id.buttonsLayout);
        // Load resources
        normalBackground = null;
        highlightBackground =  getResources().getDrawable(R.drawable.highlight_grad);
        mirrorButton = (ImageView) findViewById(R.id.buttonMirr);
        // See if we have a chained intent
        if (null != getIntent().getExtras()) {
        	// A stream passed in EXTRA_STREAM is loaded in preference to any retained state.
        	this.streamUri = (Uri) (getIntent().getExtras().get(Intent.EXTRA_STREAM));
        }
        // Create listeners
        this.colorListener = new ResizeListener(this);
        this.sizeListener = new ZoomListener(this);
        this.exportListener = new ExportActions(this);
        this.buttonClickListener = new MainClickListener(this);
        this.saveCallback = new ImageSaveListener(this);
        // Connect listeners
        sizeSlider = (ImSlider) findViewById(R.id.sliderSize);
        colorSlider = (ImSlider) findViewById(R.id.sliderColor);
        sizeSlider.setListener(this.sizeListener);
        colorSlider.setListener(this.colorListener);
        project.setSaveListener(this.exportListener);
        leftButton.setOnClickListener(buttonClickListener);
        rightButton.setOnClickListener(buttonClickListener);
        rotateCwButton.setOnClickListener(buttonClickListener);
        rotateCcwButton.setOnClickListener(buttonClickListener);
        partUButton.setOnClickListener(buttonClickListener);
        partBButton.setOnClickListener(buttonClickListener);
        partHButton.setOnClickListener(buttonClickListener);
        partVButton.setOnClickListener(buttonClickListener);
        partGButton.setOnClickListener(buttonClickListener);
        mirrorButton.setOnClickListener(buttonClickListener);
		// If we have a stream uri from another app (e.g. gallery)
        if (null != this.streamUri) {
    		// Load and parse image bitmap
            try {
    			// Load bitmap
            	Bitmap newBitmap = decodeBitmap(this.streamUri, null); 
            	project.setSourceBitmap(newBitmap);
            	// The previous bitmap is recycled only after the project has taken the new one.
            	recycleBitmap();
    			bitmap = project.getSourceBitmap();
    			imagePath = "";
    			selectButton(project.getSelection());
            } catch (Exception ex) {
            	Log.e("Error", "exception while reading image", ex);
    			openSelectSource();
            }
        } else {
	        // The retained state is imagePath and the picture. Null means a fresh start, so the
	        // picker opens.
	        Object[] state = (Object[])getLastNonConfigurationInstance();
	        if (null == state) {
		        // No retained state: ask for an image source
		    	openSelectSource();
		    	imagePath = "";
	        }
        }
    	// Sliders and button rows start hidden; showSliders makes them visible again.
    	setSlidersVisible(false);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	return true;
    }


    @Override
    public void onDestroy() {
    	// Release resources
		if (project != null) project.releaseResources();
		// Release backgrounds
		if (null != normalBackground) normalBackground.setCallback(null);
		if (null != highlightBackground) highlightBackground.setCallback(null);
        super.onDestroy();
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if (backPressed) {
    			return super.onKeyDown(keyCode, event);
    		} else {
    			// The first BACK only sets the flag and warns. The second, with no other key or
    			// pause in between, exits.
    			backPressed = true;
    			if (null != project) {
        			project.showToast("Press BACK again to exit");
    			}
    			return true;
    		}
    	}
    	// Any other key resets the double press.
    	backPressed = false;
    	return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.itemOpen:
        	openSelectSource();
        	return true;
        case R.id.itemSave:
    		// The dialog reports the chosen name to saveCallback.
    		SaveDialog sd = new SaveDialog(this, saveCallback);
    		sd.show();
        	return true;
        case R.id.itemShare:
        	if (project != null) {
        		// Passing true makes saveImage show the notice only.
        		project.saveImage(null, null, true);
        	}
        	return true;
        }
    	return false;
    }


    
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen resets the double press.
		backPressed = false;
	}

	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);

	  // Reload all state variables
	  this.imagePath = savedInstanceState.getString("file");
	  this.workDir = savedInstanceState.getString("dir");

	  // Reread the image and restore all internal state. The picture is too big for the saved
	  // state, so only a configuration change hands it over, in memory.
	  Object[] retained = (Object[]) getLastNonConfigurationInstance();
	  // Index 1 is the bitmap, matching the order built in onRetainNonConfigurationInstance.
	  if (null != retained) this.bitmap = (Bitmap) retained[1];
	  this.loadImage();
	  // Project state is restored after loadImage has given the project its image, and the
	  // highlight is then redone from the restored selection.
	  this.project.restoreState(savedInstanceState);
	  selectButton(project.getSelection());
	}

	
	@Override
	public Object onRetainNonConfigurationInstance() {
	  // onCreate only checks this array for null, while onRestoreInstanceState reads the bitmap at
	  // index 1.
	  return new Object[] { this.imagePath, this.bitmap };
	}
	
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
		// Save state variables
		if (null != imagePath) {
			outState.putString("file", imagePath);
		}
		outState.putString("dir", workDir);
		// The project stores its own state in the same bundle before the view hierarchy is saved.
		project.saveState(outState);
	    // call superclass to save any view hierarchy
	    super.onSaveInstanceState(outState);
    }


    @Override
    public void onStart() {
    	super.onStart();
    }
    
    
}
