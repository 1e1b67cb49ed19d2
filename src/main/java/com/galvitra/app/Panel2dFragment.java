/*
 * Shows one panel as a free-form 2D map: device and wizard widgets are laid out over a background
 * image or colour, using coordinates on a 0–2000 scale relative to the image. The flow starts in
 * onCreate, which loads the local panel and fetches the remote copy; onCreateView posts
 * presentPanel2d, which rebuilds every widget view and records it in widgetToView. While the
 * fragment is started, polling requests feed values back through the callbacks, and each callback
 * redraws only the affected widget. Menu dialogs report back through onMenu2dDismissed. PanelMode
 * switches the widget listeners between acting on a device and editing it. The layout is saved
 * locally in onStop and sent to the server in onDestroy and after each edit.
 */
package com.galvitra.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitra.app.data.Controllers;
import com.galvitra.app.data.Panel;
import com.galvitra.app.data.Panel2d;
import com.galvitra.app.data.Panel2dFactory;
import com.galvitra.app.data.PanelFactory;
import com.galvitra.app.data.PanelModeChoice;
import com.galvitra.app.data.Periph;
import com.galvitra.app.data.ServerNowTime;
import com.galvitra.app.data.Widget2d;
import com.galvitra.app.data.Wizard;
import com.galvitra.app.dialogs.Menu2dActionDialog;
import com.galvitra.app.dialogs.Menu2dActionWizardDialog;
import com.galvitra.app.dialogs.Menu2dAllWidgetColorDialog;
import com.galvitra.app.dialogs.Menu2dBackImgDialog;
import com.galvitra.app.dialogs.Menu2dBackPosDialog;
import com.galvitra.app.dialogs.Menu2dBackgroundDialog;
import com.galvitra.app.dialogs.Menu2dColorDialog;
import com.galvitra.app.dialogs.Menu2dDeviceDialog;
import com.galvitra.app.dialogs.Menu2dDialog;
import com.galvitra.app.dialogs.Menu2dDialog.MenuType;
import com.galvitra.app.dialogs.Menu2dModifyAllDialog;
import com.galvitra.app.dialogs.Menu2dModifyCameraDialog;
import com.galvitra.app.dialogs.Menu2dModifyDialog;
import com.galvitra.app.dialogs.Menu2dWidgetColorDialog;
import com.galvitra.app.dialogs.Panel2dEmptyDialog;
import com.galvitra.app.network.MacroVariableRequest;
import com.galvitra.app.network.MacroVariableRequestArg;
import com.galvitra.app.network.RetrievePanel2dRequest;
import com.galvitra.app.network.SaveBackImg2dRequest;
import com.galvitra.app.network.SavePanel2dRequest;
import com.galvitra.app.network.UpdateRequest;
import com.galvitra.app.network.UpdateRequestProgress;
import com.galvitra.app.network.WizardRequest;
import com.galvitra.app.network.WizardRequestProgress;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Panel2dFragment extends BaseServiceFragment implements Menu2dDialog.Menu2dDialogListener, WizardRequest.WizardRequestCallbacks, UpdateRequest.UpdateRequestCallbacks, SavePanel2dRequest.SavePanel2dRequestCallbacks, RetrievePanel2dRequest.RetrievePanel2dRequestCallbacks, SaveBackImg2dRequest.SaveBackImg2dRequestCallbacks {
	/**
	 * Static, so it is shared by every instance and created only once, in the first onCreate;
	 * blurBitmap relies on it being non-null.
	 */
	private static RenderScript rs=null;
	private final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
	
	/**
	 * Raw display size, read once in onActivityCreated. Only screenHeight is used, to turn raw
	 * touch Y into container coordinates while dragging.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Current container size, refreshed on every global layout pass; fragmentHeight is subtracted
	 * from screenHeight to find the space above the container.
	 */
	private int fragmentWidth;
	private int fragmentHeight;
	/**
	 * Left edge of the right-hand pane's parent, in pixels. A change in it triggers a reposition
	 * of all widgets, and it is subtracted from raw touch X while dragging.
	 */
	private int fragmentLeft;
	private View mainView;

	private Panel panel;
	private Panel2d panel2d;
	private int panelId;
	private PanelMode panelMode;
	
	/**
	 * Maps each model widget to its inflated view. It is cleared and refilled by presentPanel2d,
	 * and it is the set of widgets that the listener, animation and repositioning loops walk, so a
	 * widget missing here gets no listener and no position.
	 */
	private HashMap<Widget2d, View> widgetToView;
	
	/**
	 * Weak references let cancel calls reach a running request without keeping it alive; each stop
	 * method checks both the reference and its target for null.
	 */
	private WeakReference<WizardRequest> mWizardRequest;
	private WeakReference<MacroVariableRequest> mMacroVariableRequest;
	private WeakReference<UpdateRequest> mUpdateRequest;
	/**
	 * Lookup from peripheral id to widget, used by onUpdateRequestProgress. It is filled by
	 * startUpdateTask and never cleared, so entries from earlier passes remain.
	 */
	private SparseArray<Widget2d> mPeriphIdToWidget2d;
	/**
	 * True only for the first update pass after onStart, which builds URLs with ALLOW_LAN.
	 * startUpdateTask sets it to false after launching, so later polls use
	 * ALLOW_LAN_WHEN_WAN_LOST.
	 */
	private boolean mAllowLanOnUpdate = true;
	/**
	 * Lookup from userWidgetId to widget, filled by startWizardTask and read by
	 * onWizardRequestProgress.
	 */
	private SparseArray<Widget2d> mWizardIdToWidget2d;
	private WeakReference<SavePanel2dRequest> mSavePanel2dRequest;
	private WeakReference<RetrievePanel2dRequest> mRetrievePanel2dRequest;
	private ProgressDialog mProgressDialog;
	private WeakReference<SaveBackImg2dRequest> mSaveBackImg2dRequest;

	/**
	 * Loads the locally stored Panel2d and Panel for the "panelId" argument. Without arguments the
	 * id is 0, and with id 0 no remote fetch or save is ever started.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		panelId = (getArguments() != null) ? getArguments().getInt("panelId") : 0;
		panel2d = Panel2dFactory.getPanel2d(panelId);
		panel = PanelFactory.getPanel(panelId);
		screenWidth=screenHeight=fragmentWidth=fragmentHeight=0;
		widgetToView = new HashMap<Widget2d, View>();
		panelMode = PanelMode.Normal;

		// Started before any view exists. If the result arrives first, presentPanel2d returns
		// early because getView is null, but panel2d has already been replaced, so the
		// presentPanel2d posted from onCreateView later draws the remote copy.
		startRetrievePanel2dTask();
		
		if (rs == null) {
			rs = RenderScript.create(getActivity());
		}
		
		// This fragment can contribute some menu items that should be
        // presented to the user in the app bar.
		setHasOptionsMenu(true);
	}

	/**
	 * backgroundImg must be assigned here, before the posted presentPanel2d runs, because
	 * background loading and widget positioning both read it.
	 */
	@SuppressLint("InlinedApi")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.panel2d, container, false);
		backgroundImg = (ImageView) v.findViewById(R.id.fond);
		
		// Present the panel once the view has been laid out
		v.post(new Runnable() {
		     @Override public void run() {
					presentPanel2d();
		     }
		});

		return v;
	}

	private ImageView backgroundImg;
	
	/**
	 * Hooks the container's layout passes so that widget positions follow the container when the
	 * side pane opens or closes.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/**
		 * Add this listener to have the layout resizing when the side menu is hided/shown
		 */
		ViewTreeObserver viewTreeObserver;
		
		mainView=getActivity().findViewById(R.id.widget2d_container);

	    viewTreeObserver = mainView.getViewTreeObserver();
	    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
	    	@Override
	    	public void onGlobalLayout() {
	    		// Runs on every layout pass, so these sizes always reflect the latest layout; the
	    		// drag code reads them.
	    		fragmentHeight=mainView.getHeight();
	    		fragmentWidth=mainView.getWidth();
	    		    		
	    		int left=0;
	    		FragmentActivity activity = getActivity();
	    		View rightFragment = (activity != null) ? activity.findViewById(R.id.fragment_right) : null;
	    		if (rightFragment != null) {
	        		left = ((View) rightFragment.getParent()).getLeft();
	    		}
	    		
	    		// Widgets are positioned with margins relative to the background, so they are
	    		// recomputed only when the pane edge actually moves, not on every layout pass.
	    		if (left != fragmentLeft) {
	    			replaceAllWidgets();
	    		}
	    		
	    		fragmentLeft=left;
	        }
	    });
	    
	    screenHeight=getActivity().getWindowManager().getDefaultDisplay().getHeight();
		screenWidth=getActivity().getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * Releases the fragment's hold on work in flight: the progress dialog is closed, the layout is
	 * sent to the server one last time, and the callbacks are detached.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        // This save runs before the delegate-clearing lines, so the request it creates is also the
        // one stored in mSavePanel2dRequest and gets its mDelegate cleared just below.
        startSavePanel2dTask();
        // Clears mDelegate on each request still reachable through its weak reference, so later
        // callbacks from these requests are not routed into the destroyed fragment.
        if (mUpdateRequest != null && mUpdateRequest.get() != null) mUpdateRequest.get().mDelegate = null;
        if (mWizardRequest != null && mWizardRequest.get() != null) mWizardRequest.get().mDelegate = null;
        if (mSavePanel2dRequest != null && mSavePanel2dRequest.get() != null) mSavePanel2dRequest.get().mDelegate = null;
        if (mRetrievePanel2dRequest != null && mRetrievePanel2dRequest.get() != null) mRetrievePanel2dRequest.get().mDelegate = null;
        if (mSaveBackImg2dRequest != null && mSaveBackImg2dRequest.get() != null) mSaveBackImg2dRequest.get().mDelegate = null;
        getActivity().supportInvalidateOptionsMenu();
        hideTutorial();
    }

	/**
	 * Polling runs only between onStart and onStop. It needs the bound service, because
	 * startWizardTask calls service.hasMultipleControllers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Resetting the flag makes the first poll after each start allow LAN access again.
		if (service != null) {
			mAllowLanOnUpdate = true;
	        startUpdateTask();
	        startWizardTask();
	        startMacroVariableTask();
		}
		showTutorial();
	}

	/**
	 * Cancelling the update request also stops the self-restarting loop that
	 * onUpdateRequestPostExecute drives.
	 */
	@Override
	public void onStop() {
		super.onStop();
        stopUpdateTask();
        stopWizardTask();
        stopMacroVariableTask();
        // Local save only; the server copy is sent from onDestroy and from the edit callbacks.
        Panel2dFactory.savePanel2d(panel2d);
    }
	
    /**
     * Called again after each supportInvalidateOptionsMenu, so the action bar switches between the
     * normal menu and the save menu whenever panelMode changes.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
    	menu.clear();
    	if (panelMode != PanelMode.Normal) {
    		inflater.inflate(R.menu.panel2dmenusave, menu);
    	} else {
    		inflater.inflate(R.menu.panel2dmenu, menu);
    	}
    	super.onCreateOptionsMenu(menu, inflater);
    }
    

	/**
	 * Edit and save are mirror images: each sets the animation, the listener set and panelMode,
	 * then invalidates the menu so onCreateOptionsMenu picks the matching layout.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.actionmenu_background:
            	presentBackgroundMenu();
            	break;
            case R.id.actionmenu_addperiph:
                presentAddDeviceMenu();
                break;
            case R.id.actionmenu_favorite:
            	hideTutorial();
                break;
            // Listeners are set before the mode changes; setModifyListeners replaces the click
            // listener and removes the long-click drag trigger on every widget view.
            case R.id.actionmenu_edit:
            	startShakeAnimation();
            	setModifyListeners();
            	panelMode = PanelMode.Edit;
            	getActivity().supportInvalidateOptionsMenu();
            	break;
            case R.id.actionmenu_edit_menu:
            	hideTutorial();
            	break;
            case R.id.actionmenu_edit_all:
            	presentModifyAllWidgetMenu();
            	break;
            // Leaving edit mode does not save by itself. Positions already changed by dragging
            // reach storage through onStop and onDestroy.
            case R.id.actionmenu_save:
            	stopShakeAnimation();
            	setActionListeners();
            	panelMode = PanelMode.Normal;
            	getActivity().supportInvalidateOptionsMenu();
            	break;
            // Records LIST for this panel in PanelModeChoice, then swaps in the list-style
            // PanelFragment without adding a back-stack entry.
            case R.id.actionmenu_views:
        		// Enreigstre la derniere page affichee
            	PanelModeChoice.getInstance().put(panelId, PanelModeChoice.LIST);
            	Bundle args = new Bundle();
        		args.putInt("panelId", panelId);
        		PanelFragment panelFrag = new PanelFragment();
        		panelFrag.setArguments(args);
            	((MainActivity) getActivity()).replaceDetailFragNoHistory(this, panelFrag);
            	break;
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	private static final int RESULT_SELECT_IMAGE = 100;

	/**
	 * Handles the gallery pick started by choosePicture. When the URI resolves to a file path, the
	 * image is loaded into the background and handed the upload request built by
	 * prepareSaveBackImg2dTask.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_SELECT_IMAGE && resultCode == Activity.RESULT_OK){
			Uri selectedImage = data.getData();
			String path = getRealPathFromURI(getActivity(), selectedImage);
			if (path != null) {
				// Widgets are repositioned right away because the background bounds they are
				// placed against may change with the new image.
				BitmapLoader.loadImage(getResources(), path, backgroundImg, prepareSaveBackImg2dTask(path));
				replaceAllWidgets();
			} else {
				Toast.makeText(getActivity(), R.string.panel2d_save_image_impossible, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Shows the empty-panel dialog when there is no model or no widgets. Any previous instance is
	 * dismissed first, so at most one dialog with the "panel2d_empty" tag is shown.
	 */
	private void showTutorial() {
		if (panel2d == null || panel2d.widgetList == null || panel2d.widgetList.isEmpty()) {
        	hideTutorial();
        	new Panel2dEmptyDialog().show(getFragmentManager(), "panel2d_empty");
		}
	}
	
	/**
	 * Looks the dialog up by tag, so it can be called safely when none is showing;
	 * onRetrievePanel2dRequestPostExecute, onDestroy and two menu items use it.
	 */
	private void hideTutorial() {
		Fragment popup = getFragmentManager().findFragmentByTag("panel2d_empty");
		if(popup != null) {
			DialogFragment df = (DialogFragment) popup;
			
			// An IllegalStateException from dismiss is logged rather than propagated.
			try {
				df.dismiss();
			} catch (IllegalStateException e) {
                Log.e("[IllegalStateException]", e.getLocalizedMessage(), e);
            }
		}
	}
	
	/**
	 * The same loaded Animation instance is started on every widget view, so all widgets shake in
	 * step.
	 */
	private void startShakeAnimation() {
		final Animation shakeAnimation = AnimationUtils.loadAnimation(
                getActivity().getApplicationContext(), R.anim.shake);
		
		for (View widget2dView: widgetToView.values()) {
			widget2dView.startAnimation(shakeAnimation);
		}
	}
	
	private void stopShakeAnimation() {
		for (View widget2dView: widgetToView.values()) {
			widget2dView.clearAnimation();
		}
	} 
	
	/**
	 * Resolves a picked content URI to a file path through the MediaStore DATA column. With no
	 * cursor, the URI's own path is used; when the column is absent, null is returned and the
	 * caller shows a toast.
	 */
	private static String getRealPathFromURI(Context context, Uri contentUri) {
	    Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
	    String path = null;
	    if (cursor == null) {
	        path = contentUri.getPath();
	    } else {
	        // Only the first row is read; a pick returns a single image.
	        cursor.moveToFirst();
	        
	        // Here, we get the file path from '_data' field
	        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0) {
                path = cursor.getString(column_index);
                cursor.close();
            }
	    }
	    
	    return path;
	}
	
	/**
	 * On Android M and above, read access to storage is a runtime permission, so the picker opens
	 * directly only when it is already granted; otherwise onRequestPermissionsResult opens it
	 * after the user answers.
	 */
	private void presentImageExistingMenu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> permissionsList = new ArrayList<String>();
			if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (!permissionsList.isEmpty()) {
				requestPermissions(
	                    permissionsList.toArray(new String[permissionsList.size()]),
	                    REQUEST_ID_MULTIPLE_PERMISSIONS
	            );
			} else {
				choosePicture();
			}
			
		} else {
			choosePicture();
		}
	}

	/**
	 * Only the first grant result is checked; presentImageExistingMenu requests at most one
	 * permission, so that entry is the whole answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				choosePicture();
			} else {
				Toast.makeText(getActivity(), getString(R.string.echec_reading_image_permissions), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * The request code brings the result back to onActivityResult, which filters on it.
	 */
	private void choosePicture() {
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		i.setType("image/*");
		startActivityForResult(i, RESULT_SELECT_IMAGE);
	}
	
	private void presentImageMenu() {
		presentMenuWithContent(new Menu2dBackImgDialog());
	}
	
	private void presentAddDeviceMenu() {
		Menu2dDeviceDialog fr = new Menu2dDeviceDialog();
		fr.setPanel(panel);
		fr.setPanel2d(panel2d);
		presentMenuWithContent(fr);
	}
	
	private void presentBackgroundMenu() {
		presentMenuWithContent(new Menu2dBackgroundDialog());
	}
	
	/**
	 * The current colour is passed as "old_color" only when one is stored, so the dialog falls
	 * back to its own default for a panel with no colour.
	 */
	private void presentBackgroundColorMenu() {
		Menu2dColorDialog fr = new Menu2dColorDialog();
		if (panel2d.backgroundColor != null && panel2d.backgroundColor.length() > 0) {
			Bundle b = new Bundle();
			b.putInt("old_color", Color.parseColor(panel2d.backgroundColor));
			fr.setArguments(b);
		}
		presentMenuWithContent(fr);
	}
	
	private void presentBackgroundPositionMenu() {
		Menu2dBackPosDialog fr = new Menu2dBackPosDialog();
		fr.setPanel2d(panel2d);
		presentMenuWithContent(fr);
	}
	
	/**
	 * Shaking stops while the dialog is open; the ModifyWidget branch of onMenu2dDismissed starts
	 * it again after redrawing. Cameras get their own dialog type.
	 */
	private void presentModifyWidgetMenu(Widget2d widget2d) {
		stopShakeAnimation();
		
		if (widget2d.periph != null && widget2d.periph.periphType == Periph.PeriphType.CAMERA) {
			Menu2dModifyCameraDialog fr = new Menu2dModifyCameraDialog();
			fr.setWidget2d(widget2d);
			presentMenuWithContent(fr);
		} else {
			Menu2dModifyDialog fr = new Menu2dModifyDialog();
			fr.setWidget2d(widget2d);
			presentMenuWithContent(fr);
		}
	}
	
	private void presentModifyAllWidgetMenu() {
		if (panel2d != null && panel2d.widgetList != null && !panel2d.widgetList.isEmpty()) {
			Menu2dModifyAllDialog fr = new Menu2dModifyAllDialog();
			fr.setWidgetList(panel2d.widgetList);
			presentMenuWithContent(fr);
		}
	}
	
	/**
	 * The dialog receives the widget both as a field and through "menu_type", which is how
	 * onMenu2dDismissed later tells a background change from a text change.
	 */
	private void presentWidgetBackColorMenu(Widget2d widget2d) {
		Menu2dWidgetColorDialog fr = new Menu2dWidgetColorDialog();
		
		Bundle args = new Bundle();
		if (widget2d.backgroundColor != null && widget2d.backgroundColor.length() > 0) {
			args.putInt("old_color", Color.parseColor(widget2d.backgroundColor));
		}
		args.putSerializable("menu_type", MenuType.ChangeWidgetBackColor);
		fr.setArguments(args);
    	
    	fr.setWidget2d(widget2d);
    	
    	presentMenuWithContent(fr);
	}
	
	/**
	 * Does nothing for an empty panel. With no single widget to read from, the starting colour is
	 * the app's bleuPastille resource.
	 */
	private void presentAllWidgetBackColorMenu() {
		if (panel2d != null && panel2d.widgetList != null && !panel2d.widgetList.isEmpty()) {
			Menu2dAllWidgetColorDialog fr = new Menu2dAllWidgetColorDialog();
			
			Bundle args = new Bundle();
			args.putInt("old_color", getResources().getColor(R.color.bleuPastille));
			args.putSerializable("menu_type", MenuType.ChangeAllWidgetBackColor);
			fr.setArguments(args);
			fr.setWidgetList(panel2d.widgetList);
			
			presentMenuWithContent(fr);
		}
	}
	
	private void presentWidgetTextColorMenu(Widget2d widget2d) {
		Menu2dWidgetColorDialog fr = new Menu2dWidgetColorDialog();
		
		Bundle args = new Bundle();
		if (widget2d.textColor != null ) {
			args.putInt("old_color", Color.parseColor(widget2d.textColor));
		}
		args.putSerializable("menu_type", MenuType.ChangeWidgetTextColor);
		fr.setArguments(args);
    	
    	fr.setWidget2d(widget2d);
    	
    	presentMenuWithContent(fr);
	}
	
	private void presentAllWidgetTextColorMenu() {
		if (panel2d != null && panel2d.widgetList != null && !panel2d.widgetList.isEmpty()) {
			Menu2dAllWidgetColorDialog fr = new Menu2dAllWidgetColorDialog();
			
			Bundle args = new Bundle();
			args.putInt("old_color", Color.WHITE);
			args.putSerializable("menu_type", MenuType.ChangeAllWidgetTextColor);
			fr.setArguments(args);
			fr.setWidgetList(panel2d.widgetList);
			
			presentMenuWithContent(fr);
		}
	}
	
	private void presentActionPeriphMenu(Widget2d widget2d) {
		Menu2dActionDialog fr = new Menu2dActionDialog();
		fr.setWidget2d(widget2d);
		presentMenuWithContent(fr);
	}
	
	private void presentActionWizardMenu(Widget2d widget2d) {
		Menu2dActionWizardDialog fr = new Menu2dActionWizardDialog();
		fr.setWidget2d(widget2d);
		presentMenuWithContent(fr);
	}
	
	/**
	 * Central callback for every Menu2dDialog. "Pop…" types open a follow-up dialog; the other
	 * types apply the result held in data, whose runtime type depends on the case.
	 */
	@Override
	public void onMenu2dDismissed(MenuType type, Object data) {
		switch (type) {
		case PopChooseBackImg:
			presentImageMenu();
			break;
		case PopChooseBackColor:
			presentBackgroundColorMenu();
			break;
		case PopWidgetBackColorChoice:
			presentWidgetBackColorMenu((Widget2d) data);
			break;
		case PopWidgetTextColorChoice:
			presentWidgetTextColorMenu((Widget2d) data);
			break;
		case PopAllWidgetBackColorChoice:
			presentAllWidgetBackColorMenu();
			break;
		case PopAllWidgetTextColorChoice:
			presentAllWidgetTextColorMenu();
			break;
		case PopChooseExistingBackImg:
			presentImageExistingMenu();
			break;
		case PopChooseBackPosition:
			presentBackgroundPositionMenu();
			break;
		case ChangeBackgroundColor:
			// The alpha byte is masked off before formatting, so 0xFF3366CC is stored as
			// "#3366CC". That seven-character form is the only one updatePanelBackground applies.
			int color = (Integer) data;
			this.getView().setBackgroundColor(color);
			panel2d.backgroundColor = String.format("#%06X", (0xFFFFFF & color));
			break;
		case ChangeBackImg:
			// Built-in backgrounds arrive as an "img/bg/…" path. It is stored in the model so that
			// updatePanelBackground can find the same drawable through imgPathToResId on the next
			// presentation.
			if (data != null) {
				String path = (String) data;
				int resId = Menu2dBackImgDialog.imgPathToResId.get(path);
				panel2d.backgroundImage = path;
				
				BitmapLoader.loadImage(getResources(), resId, backgroundImg);
				
				updatePanelBackground();
			}
			break;
		case BackgroundPosition:
			updatePanelBackground();
			break;
		case ChangeWidgetBackColor:
		case ChangeWidgetTextColor:
		case ModifyWidget:
			// Refreshes a single widget by replacing its view instead of rebuilding the panel,
			// which keeps the other widget views and their state.
			Widget2d widget2d = (Widget2d) data;
			
			// Only need to refresh the view
			View widget2dView = widgetToView.get(widget2d);
			ViewGroup container = (ViewGroup) getView().findViewById(R.id.widget2d_container);
			ViewGroup parent = (ViewGroup) widget2dView.getParent();
			// The view's index is kept so the new view is inserted at the same child position,
			// preserving its drawing order relative to overlapping widgets.
			final int widget2dPos = parent.indexOfChild(widget2dView);
			
			container.removeViewAt(widget2dPos);
			widgetToView.remove(widget2d);
			
			// presentWidget2dAt registers the new view in widgetToView, so the listener loops
			// below reach it.
			presentWidget2dAt(widget2d, widget2dPos);
			
			// The fresh view has no listeners, and both setters walk every widget view, so the
			// listeners for the current mode are reapplied to all of them.
			switch (panelMode) {
			case Edit:
				setModifyListeners();
				break;
			default:
				setActionListeners();
				break;
			}
			startShakeAnimation();
			
			// Save the panel config to disk and backend
            Panel2dFactory.savePanel2d(panel2d);
            startSavePanel2dTask();
			break;
		// Clearing the drawable changes the background bounds to the full view, so every widget is
		// repositioned.
		case RemoveBackImg:
			backgroundImg.setImageDrawable(null);
			panel2d.backgroundImage = null;
			replaceAllWidgets();
			break;
		// The dialog returns a whole Panel2d, which replaces the model; presentPanel2d then
		// rebuilds every view from it.
		case AddDevice:
			panel2d = (Panel2d) data;
			
			presentPanel2d();
			break;
		// These dialogs edit every widget, so the whole panel is rebuilt rather than patched one
		// view at a time.
		case ModifyAllWidget:
		case ChangeAllWidgetBackColor:
		case ChangeAllWidgetTextColor:
			// Re-present the all panel, with the listeners of the current mode
			presentPanel2d();
			if (panelMode == PanelMode.Edit) {
				setModifyListeners();
				startShakeAnimation();
			}
			
			// Save the panel config to disk and backend
            Panel2dFactory.savePanel2d(panel2d);
            startSavePanel2dTask();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Every dialog goes through here so that it reports back to onMenu2dDismissed. A blurred,
	 * downscaled screenshot of the panel is also shown in the activity's blur view behind the
	 * dialog.
	 */
	private void presentMenuWithContent(Menu2dDialog fr) {
		fr.setMenu2dDialogListener(this);
		fr.show(getFragmentManager(), "menu2d");
		
		FragmentActivity activity = this.getActivity();
		if (activity != null) {
			// takeScreenShot returns null when the drawing cache is unavailable, and then no blur
			// is shown.
			Bitmap screenShot = takeScreenShot(activity);
			if (screenShot != null) {
				blurBitmap(activity, screenShot);
				ImageView screenShotView = (ImageView) getActivity().findViewById(R.id.blur);
				screenShotView.setImageBitmap(screenShot);
				screenShotView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Copies the panel's drawing cache into a bitmap scaled down by divisionSize. It starts at
	 * half size: a 1080×1920 view gives 540×960. The smaller bitmap also means less work for the
	 * blur.
	 */
	private Bitmap takeScreenShot(Activity activity) {
		View rootView = this.getView();
		
		// Here we get the screen shot
	    rootView.setDrawingCacheEnabled(true);
	    Bitmap b = rootView.getDrawingCache();
	    Bitmap screenShot = null;
	    
	    int divisionSize = 2;
		
		if (b != null) {
			boolean needResize = true;
			// Each OutOfMemoryError raises the divisor by one, so the next try is smaller: 1/2,
			// then 1/3, and so on, until an allocation succeeds.
			while (needResize) {
				try {
					screenShot = Bitmap.createBitmap(Math.round(b.getWidth()/divisionSize), Math.round(b.getHeight()/divisionSize), Bitmap.Config.ARGB_8888);
					needResize = false;
				} catch (OutOfMemoryError e) {
					divisionSize++;
				}
			}
		    
		    Canvas c = new Canvas(screenShot);
		    
		    // Scale the screen-shot down by divisionSize
			Rect src = new Rect(0,0,b.getWidth(),b.getHeight());
		    RectF dst = new RectF(0, 0, b.getWidth()/divisionSize, b.getHeight()/divisionSize);
		    c.drawBitmap(b, src, dst, null);
		}
	    
	    // The cache is turned off again so the view does not keep the cached bitmap.
	    rootView.setDrawingCacheEnabled(false);
	    
	    return screenShot;
	}
	
	/**
	 * Blurs the bitmap in place: it is copied into a RenderScript allocation, run through the
	 * intrinsic blur into a second allocation, and copied back over the source pixels.
	 */
	private static void blurBitmap(Context c, Bitmap bitmap) {
		final Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		final Allocation output = Allocation.createTyped(rs, input.getType());
		ScriptIntrinsicBlur scriptIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		
		// Can take values between 0 and 25 apparently
		scriptIntrinsic.setRadius(12.f);
		scriptIntrinsic.setInput(input);
		scriptIntrinsic.forEach(output);
		output.copyTo(bitmap);
	}
	
	/**
	 * Full rebuild from panel2d: all widget views and the widgetToView map are cleared, the
	 * background is applied, every widget is inflated and positioned, and the normal-mode
	 * listeners are attached.
	 */
	private void presentPanel2d() {
		View rootView = this.getView();
		
		if (rootView != null) {
			// Starting from empty
			ViewGroup container = (ViewGroup) rootView.findViewById(R.id.widget2d_container);
			container.removeAllViews();
			widgetToView.clear();
		} else {
			// With no root view yet, nothing is drawn; the presentPanel2d posted from onCreateView
			// covers that case later.
			return ;
		}
		
		updatePanelBackground();
		
		// Then replacing widgets
		if (panel2d != null && panel2d.widgetList != null) {
			for (Widget2d widget2d: panel2d.widgetList) {
				presentWidget2d(widget2d);
			}
		}
		
		// Action listeners are always applied after a rebuild, whatever panelMode says at that
		// moment.
		setActionListeners();
	}
	
	/**
	 * Applies the colour, then loads the background image from one of two sources chosen by path
	 * prefix. Once an image has loaded, widgets are repositioned, because their coordinates are
	 * relative to the displayed image bounds.
	 */
	private void updatePanelBackground() {
		// Only the "#RRGGBB" form is applied, which is the form the colour branch of
		// onMenu2dDismissed stores.
		if (panel2d.backgroundColor != null && panel2d.backgroundColor.length() == 7) {
			getView().setBackgroundColor(Color.parseColor(panel2d.backgroundColor));
		}
		
		if (panel2d.backgroundImage != null && panel2d.backgroundImage.length() > 0) {
			// Uploaded user images, as stored by onSaveBackImg2dRequestPostExecute, are fetched
			// from the server under this prefix; "img/bg/" paths are bundled drawables.
			if (panel2d.backgroundImage.startsWith("img/mdm/user/")) {
				ImageLoader.getInstance().displayImage(AppSettings.getURL("/"+panel2d.backgroundImage), backgroundImg, CustomImageOptions.CACHE_NO_STUB, new ImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String imageUri, View view) {}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						replaceAllWidgets();
						updatePanelBackgroundPosition();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					
				});
			} else if (panel2d.backgroundImage.startsWith("img/bg/")) {
				Integer resId = Menu2dBackImgDialog.imgPathToResId.get(panel2d.backgroundImage);
				
				if (resId != null) {
					BitmapLoader.loadImage(getResources(), resId, backgroundImg, new BitmapLoader.BitmapLoaderListener() {
						
						@Override
						public void onImageDisplayed(Bitmap loadedBitmap) {
							replaceAllWidgets();
							updatePanelBackgroundPosition();
						}
					});
				}
			}
		} else {
			// A path with any other prefix loads nothing; only an empty path reaches this branch.
			updatePanelBackgroundPosition();
		}
	}
	
	/**
	 * Applies the "adjust" setting: the image is letterboxed with FIT_CENTER, and any other value
	 * stretches it with FIT_XY. A null setting leaves the scale type as it was. This choice
	 * decides which branch getBackgroundPosAndSize takes.
	 */
	@SuppressLint("NewApi")
	private void updatePanelBackgroundPosition() {
		if (backgroundImg.getDrawable() != null) {
			if (panel2d.backgroundPosition != null) {
				if (panel2d.backgroundPosition.equals("adjust")) {
					backgroundImg.setAdjustViewBounds(true);
					backgroundImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					backgroundImg.setAdjustViewBounds(false);
					backgroundImg.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
		}
	}
	
	/**
	 * Turns the widget's 0–2000 model coordinates into pixel margins inside the displayed
	 * background. Example: background {left 0, top 446, width 1080, height 608} and x=1000, y=500
	 * give margins of 540 and 152+446=598.
	 */
	private void replaceWidget(Widget2d widget2d) {
		View widget2dView = widgetToView.get(widget2d);
		
		if (widget2dView != null) {
			// Only need to replace this view
			int[] pos = getBackgroundPosAndSize();
			int absoluteXPos = Math.round(pos[2]*widget2d.x/Widget2d.MAX_COORDINATE) + pos[0];
			int absoluteYPos = Math.round(pos[3]*widget2d.y/Widget2d.MAX_COORDINATE) + pos[1];
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) widget2dView.getLayoutParams();
			
			// Create layout params if the view has none yet
			if (params == null) {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			// Both rules anchor the view at the container's top-left, so the margins act as
			// absolute coordinates.
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.setMargins(absoluteXPos, absoluteYPos, 0, 0);
			widget2dView.setLayoutParams(params);
		}
	}
	
	/**
	 * Only widgets that already have a view are moved; this is the repositioning entry point for
	 * background and layout changes.
	 */
	private void replaceAllWidgets() {
		for (Widget2d widget2d: widgetToView.keySet()) {
			replaceWidget(widget2d);
		}
	}
	
	private void presentWidget2d(Widget2d widget2d) {
		ViewGroup container = (ViewGroup) getView().findViewById(R.id.widget2d_container);
		
		container.addView(presentWidget2dBase(widget2d));
	}

	private void presentWidget2dAt(Widget2d widget2d, int pos) {
		ViewGroup container = (ViewGroup) getView().findViewById(R.id.widget2d_container);
		
		container.addView(presentWidget2dBase(widget2d), pos);
	}

	/**
	 * Inflates the layout for the widget's kind and size, then registers and fills it. Size 0, 2,
	 * 4, -2 and -4 pick the normal, ×2, ×4, ÷2 and ÷4 layouts; any other value falls back to the
	 * normal one.
	 */
	private ViewGroup presentWidget2dBase(Widget2d widget2d) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		ViewGroup widget2dView = null;

		// Pick the layout matching the widget type and size
		if (widget2d.periph != null && widget2d.periph.periphType == Periph.PeriphType.CAMERA) {
			switch (widget2d.size) {
			case Widget2d.SIZE_NORMAL:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.camera2d, null);
				break;
			case Widget2d.SIZE_MULTIPLY_2:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.camera2dmult2, null);
				break;
			case Widget2d.SIZE_MULTIPLY_4:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.camera2dmult4, null);
				break;
			case Widget2d.SIZE_DIVIDE_2:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.camera2ddiv2, null);
				break;
			case Widget2d.SIZE_DIVIDE_4:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.camera2ddiv4, null);
				break;
			default:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.camera2d, null);
				break;
			}
		} else {
			switch (widget2d.size) {
			case Widget2d.SIZE_NORMAL:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.widget2d, null);
				break;
			case Widget2d.SIZE_MULTIPLY_2:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.widget2dmult2, null);
				break;
			case Widget2d.SIZE_MULTIPLY_4:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.widget2dmult4, null);
				break;
			case Widget2d.SIZE_DIVIDE_2:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.widget2ddiv2, null);
				break;
			case Widget2d.SIZE_DIVIDE_4:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.widget2ddiv4, null);
				break;
			default:
				widget2dView = (ViewGroup) inflater.inflate(R.layout.widget2d, null);
				break;
			}
		}
		
		// Must come before updateWidget2d, whose last step, replaceWidget, looks the view up in
		// this map and skips positioning when it is absent.
		widgetToView.put(widget2d, widget2dView);
		
		updateWidget2d(widget2dView, widget2d);
		
		return widget2dView;
	}

	/**
	 * Redraws a widget view from its model: background shape and colour, text fields, icon and
	 * images, then its position. Callers reuse it for live updates, so it only sets state and
	 * never adds views. widget2d.textColor must be a parseable colour.
	 */
	private void updateWidget2d(View widget, Widget2d widget2d) {
		boolean isPeriph = (widget2d.periph != null);
		boolean isWizard = (widget2d.wizard != null);
		int textColor = Color.parseColor(widget2d.textColor);
		
		GradientDrawable gradientDrawable = new GradientDrawable();

		// cornerSize -1, 0, 2 and 4 map to radii 0, 10, 20 and 40; any other value keeps the
		// drawable's default radius.
		switch (widget2d.cornerSize) {
		case Widget2d.NO_CORNERS:
			gradientDrawable.setCornerRadius(0);
			break;
		case Widget2d.SIZE_NORMAL:
			gradientDrawable.setCornerRadius(10);
			break;
		case Widget2d.SIZE_MULTIPLY_2:
			gradientDrawable.setCornerRadius(20);
			break;
		case Widget2d.SIZE_MULTIPLY_4:
			gradientDrawable.setCornerRadius(40);
			break;
		default:
			break;
		}
		
		if (widget2d.backgroundColor != null && widget2d.backgroundColor.length() > 0) {
			String hex = widget2d.backgroundColor;
			// A rate of 0–100 is turned into an alpha byte and put in front of the RGB part.
			// Example: rate 50 gives 127, hex "7f", so "#FF0000" becomes "#7fFF0000". Rate 2 gives
			// 5, padded to "05".
			if (widget2d.transparencyRate >=0  && widget2d.transparencyRate <=100) {
				int transparency = (int)(widget2d.transparencyRate * 2.55);
				String transparencyHex = Integer.toString(transparency, 16);
				if (transparencyHex.length() == 1) {
					transparencyHex = "0" + transparencyHex;
				}
				hex = "#" + transparencyHex + widget2d.backgroundColor.substring(1);
			}
			gradientDrawable.setColor(Color.parseColor(hex));
		}
		// setBackground exists only from Jelly Bean on, so older devices use the older setter.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			widget.setBackgroundDrawable(gradientDrawable);
		} else {
			widget.setBackground(gradientDrawable);
		}
		
		View view;
		
		TextView title = (TextView) widget.findViewById(R.id.title);
		title.setTextColor(textColor);
		if (widget2d.displayTitle) {
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}
		if (isPeriph) {
			title.setText(widget2d.periph.getPeriphFullName(panel.panelType));
		} else if (isWizard) {
			title.setText(widget2d.wizard.name);
		}
		
		TextView duration = (TextView) widget.findViewById(R.id.duration);
		duration.setTextColor(textColor);
		// Wizards never show a duration. For a widget with neither a device nor a wizard, the
		// visibility is left as it was.
		if (widget2d.displayDuration && !isWizard) {
			if (isPeriph) {
				duration.setText(widget2d.periph.getBeautifulDate());
				duration.setVisibility(View.VISIBLE);
			}
		} else {
			duration.setVisibility(View.GONE);
		}
		
		{
			TextView value = (TextView) widget.findViewById(R.id.value);
			if (value != null) {
				value.setTextColor(textColor);
				if (widget2d.displayValue) {
					value.setVisibility(View.VISIBLE);
				} else {
					value.setVisibility(View.GONE);
				}

				if (isPeriph) {
					value.setText(Html.fromHtml(widget2d.periph.getSmartValueString()));
				} else if (isWizard) {
					// The wizard style overrides the text colour set just above.
					value.setTextSize(12);
					value.setTextColor(Color.parseColor("#AAAAAA"));
					if (widget2d.wizard.html != null) value.setText(Html.fromHtml(widget2d.wizard.html));
				}
			}
		}
		
		{
			view = widget.findViewById(R.id.icon);
			if (view != null) {
				if (widget2d.displayIcon) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
		
		ImageView image = (ImageView) widget.findViewById(R.id.image);
		ImageView hover = (ImageView) widget.findViewById(R.id.hover);
		
		if (isPeriph && widget2d.periph.periphType != Periph.PeriphType.CAMERA) {
			// A smart image of the form "a|b" shows two layered icons: a in the image view and b
			// in the hover view. Only the first two parts are used.
			if (widget2d.periph.getSmartImg().contains("|")) {
				String first = widget2d.periph.getSmartImg().split("\\|")[0];
				String second = widget2d.periph.getSmartImg().split("\\|")[1];
				hover.setVisibility(View.VISIBLE);
				
				// Load first image
				ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(first), image);
				// Load second image
				ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(second), hover);
			} else {
				hover.setVisibility(View.GONE);
				
				// Load image
				if (widget2d.periph.getSmartImg().equals("macro")) {
					image.setImageResource(R.drawable.macro);
				} else {
					ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(widget2d.periph.getSmartImg()), image);
				}
			}
		} else if (isPeriph && widget2d.periph.periphType == Periph.PeriphType.CAMERA) {
			// Camera widgets show their latest snapshot, whose path is built from the value date
			// and the value string; with no date, the image is left untouched.
			Date valueDate = widget2d.periph.getValueDateWithOffset();
		    String jpgDate = "";
			String jpgTime = "";
			String videoFileName = "";
			if (valueDate != null) {
				 jpgDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(valueDate);
				 jpgTime = new SimpleDateFormat("HHmmss", Locale.US).format(valueDate);
				 // The value string's dot becomes a dash: "clip.mp4" becomes "clip-mp4"; a string
				 // without a dot is used as it is. Only the first two dot-separated parts are
				 // kept.
				 videoFileName = (widget2d.periph.getSmartValueString().contains(".")) ? widget2d.periph.getSmartValueString().split("\\.")[0] + "-" +widget2d.periph.getSmartValueString().split("\\.")[1] : widget2d.periph.getSmartValueString();
				 
				 // Snapshot path: <periphId>/<date>/<date>_<time>_<file>.jpg
				 String url = widget2d.periph.id + "/" + jpgDate + "/" + jpgDate+"_"+jpgTime + "_" + videoFileName + ".jpg";
				 ImageLoader.getInstance().displayImage(AppSettings.getCameraUrl(url), image, CustomImageOptions.CACHE_MEMORY);
			 }
		} else if (isWizard) {
			// The hover view shows the wizard's on/off state: "check_yes.png" when isActive is 1,
			// otherwise "check_no.png".
			String imageUrl = widget2d.wizard.img + ".png";
			String hoverUrl = (widget2d.wizard.isActive == 1) ? "check_yes.png" : "check_no.png";
			hover.setVisibility(View.VISIBLE);
			
			// Load self image
			ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(imageUrl), image);
			
			// Load wizard status
			ImageLoader.getInstance().displayImage(AppSettings.getIconImgUrl(hoverUrl), hover);
		}
		
		// Every redraw also re-applies the position, so a change in size or background is
		// reflected in the margins.
		replaceWidget(widget2d);
	}
	
	/**
	 * Returns {left, top, width, height} of the displayed image inside backgroundImg. In "adjust"
	 * mode it uses the image matrix scale. Example: a 1920×1080 image in a 1080×1500 view scales
	 * by 0.5625 to 1080×608, offset (0, 446). Otherwise it returns the whole view.
	 */
	private int[] getBackgroundPosAndSize() {
		int[] retVal = new int[4]; // the return array containing posX, posY, width and height
		
		int imgFitWidth = backgroundImg.getWidth();
		int imgFitHeight = backgroundImg.getHeight();
		// Widget position into the image
		Drawable img = backgroundImg.getDrawable();
		
		// Without a drawable there is no image matrix to read, so the whole view is used even in
		// "adjust" mode.
		if (img != null && panel2d.backgroundPosition != null && panel2d.backgroundPosition.equals("adjust")) {
			// Size of the displayed image from the scale factors of the image matrix
			float[] matrixValues = new float[9];
			backgroundImg.getImageMatrix().getValues(matrixValues);
			float scaleX = matrixValues[0];
			float scaleY = matrixValues[4];
			int intrinsicWidth = img.getIntrinsicWidth();
			int intrinsicHeight = img.getIntrinsicHeight();
	
		    retVal[2] = Math.round(intrinsicWidth * scaleX);
		    retVal[3] = Math.round(intrinsicHeight * scaleY);
		    retVal[0] = (imgFitWidth-retVal[2])/2;
		    retVal[1] = (imgFitHeight-retVal[3])/2;
		} else {
			retVal[0] = 0;
			retVal[1] = 0;
			retVal[2] = imgFitWidth;
			retVal[3] = imgFitHeight;
		}
		
		return retVal;
	}
	
	/**
	 * Collects one detail URL per wizard widget and starts a single WizardRequest for all of them.
	 * Progress callbacks map results back through mWizardIdToWidget2d. Requires the bound service.
	 */
	public void startWizardTask() {	
		if (mWizardIdToWidget2d == null) {
			mWizardIdToWidget2d = new SparseArray<Widget2d>();
		}	
		if (panel2d != null && panel2d.widgetList != null) {
			
			List<String> urls = new LinkedList<String>();
			for (Widget2d widget2d: panel2d.widgetList) {
				
				// Only manage Wizard
				Wizard wizard = widget2d.wizard;
				if (wizard != null) {
					String wizUrl = "/json/controller_wizard_detail.php?user_widget_id=" + wizard.userWidgetId;
					// With one controller, the URL is built through getURL with LAN allowed and
					// controller id -1; with several, the plain application URL is used.
					if (!service.hasMultipleControllers()) {
						urls.add(getURL(wizUrl, UrlOption.ALLOW_LAN, RANDOM_CONTROLLER_ID));
					} else {
						urls.add(AppSettings.getURL(wizUrl));
					}
					
					
					mWizardIdToWidget2d.put(wizard.userWidgetId, widget2d);
				}
			}
			// No request is started for a panel without wizards, so mWizardRequest keeps any
			// earlier reference.
			if (!urls.isEmpty()) {
				WizardRequest wr = new WizardRequest(this);
				wr.execute(urls);
				mWizardRequest = new WeakReference<WizardRequest>(wr);
			} 
		}
	}
	
	public void stopWizardTask() {
		if (mWizardRequest != null && mWizardRequest.get() != null) {
			mWizardRequest.get().cancel(true);
		}
	}
	
	/**
	 * Starts one MacroVariableRequest covering every device with an active macro, each URL
	 * resolved for that device's controller. The request is built without this fragment, so no
	 * results come back here.
	 */
	public void startMacroVariableTask() {	
		if (panel2d != null && panel2d.widgetList != null) {
			
			List<MacroVariableRequestArg> urls = new LinkedList<MacroVariableRequestArg>();
			for (Widget2d widget2d: panel2d.widgetList) {
				Periph periph = widget2d.periph;
				if (periph != null && periph.activeMacro != null) {
					String macUrl = "/json/dynamic_macro.php?allow_edit=true&macro_id="+periph.activeMacro;
					urls.add(new MacroVariableRequestArg(getURL(macUrl, UrlOption.ALLOW_LAN, periph.controllerId), periph.activeMacro));
				}
			}
			if (!urls.isEmpty()) {
				MacroVariableRequest mvr = new MacroVariableRequest();
				mvr.execute(urls);
				mMacroVariableRequest = new WeakReference<MacroVariableRequest>(mvr);
			} 
		}
	}
	
	public void stopMacroVariableTask() {
		if (mMacroVariableRequest != null && mMacroVariableRequest.get() != null) {
			mMacroVariableRequest.get().cancel(true);
		}
	}
	
	/**
	 * Groups device ids by controller and builds one last-values URL per controller, then starts
	 * an UpdateRequest. When it finishes, onUpdateRequestPostExecute calls this method again, so
	 * polling repeats until stopUpdateTask cancels it.
	 */
	public void startUpdateTask() {
		if (mPeriphIdToWidget2d == null) {
			mPeriphIdToWidget2d = new SparseArray<Widget2d>();
		}
		if (panel2d != null && panel2d.widgetList != null) {
			SparseArray<ArrayList<Integer>> controllersPeriphs = new SparseArray<ArrayList<Integer>>();
			
			for (Widget2d widget2d: panel2d.widgetList) {
				// Only manage Periphs
				Periph periph = widget2d.periph;
				if (periph != null) {
					// Example: devices 12 and 15 on controller 3 and device 20 on controller 5
					// give "cm_list=12,15" for controller 3 and "cm_list=20" for controller 5.
					ArrayList<Integer> peripherals = controllersPeriphs.get(periph.controllerId);
					if (peripherals == null) {
						peripherals = new ArrayList<Integer>();
					}
					
					peripherals.add(periph.id);
					controllersPeriphs.put(periph.controllerId, peripherals);
					mPeriphIdToWidget2d.put(periph.id, widget2d);
				}
			}
			
			// A panel with no devices starts no request, and so the polling loop stops.
			if (controllersPeriphs.size() != 0) {
				List<String> urls = new LinkedList<String>();
				for (int controllerIndex = 0; controllerIndex < controllersPeriphs.size(); controllerIndex++) {
					int controllerId = controllersPeriphs.keyAt(controllerIndex);
					String updateUrl = "/json_last_values.php?cm_list=";
					for (int periphIndex = 0; periphIndex < controllersPeriphs.valueAt(controllerIndex).size(); periphIndex++) {
						updateUrl += controllersPeriphs.valueAt(controllerIndex).get(periphIndex);
						if (periphIndex < controllersPeriphs.valueAt(controllerIndex).size() - 1) updateUrl += ",";
					}
					
					if (!mAllowLanOnUpdate) {
						urls.add(getURL(updateUrl, UrlOption.ALLOW_LAN_WHEN_WAN_LOST, controllerId));
					} else {
						urls.add(getURL(updateUrl, UrlOption.ALLOW_LAN, controllerId));
					}
				}
				
				// Launch update process
				UpdateRequest ur = new UpdateRequest(this);
				Log.v("Panel2dFragment", "url=["+urls+"]");
				ur.execute(urls);
				mUpdateRequest = new WeakReference<UpdateRequest>(ur);
				
				// Cleared only after a request has actually started, so a panel without devices
				// keeps LAN allowed for the next start.
				mAllowLanOnUpdate = false;
			}
		}
	}
	
	public void stopUpdateTask() {
		if (mUpdateRequest != null && mUpdateRequest.get() != null) {
			mUpdateRequest.get().cancel(true);
		}
	}
	
	/**
	 * Sends the serialized layout to the server. Skipped for panel id 0, when there is no model,
	 * and for group id 4, the same group for which ActionWidgetListener refuses the camera view.
	 */
	private void startSavePanel2dTask() {
		if (AppSettings.getGroupId() != AppSettings.GROUP_ID_DEMO) {
			if (panel2d != null && panelId != 0) {
				// The list order matters: first the endpoint, then the JSON body.
				List<String> url = new LinkedList<String>();
				// Save endpoint for this panel
				url.add(AppSettings.getURL("/json/save_map_mode.php?panel_id=" + panelId));
				// Panel data serialized as JSON
				url.add(Panel2dFactory.toJson(panel2d));
				
				SavePanel2dRequest sr =  new SavePanel2dRequest(this);
				sr.execute(url);
				mSavePanel2dRequest = new WeakReference<SavePanel2dRequest>(sr);	
			}
		}
	}
	
	private void stopSavePanel2dTask() {
		if (mSavePanel2dRequest != null && mSavePanel2dRequest.get() != null) {
			mSavePanel2dRequest.get().cancel(true);
		}
	}
	
	/**
	 * Fetches the server copy of the layout; onRetrievePanel2dRequestPostExecute replaces the
	 * local model with it.
	 */
	private void startRetrievePanel2dTask() {
		if (panelId != 0) {
			String url = AppSettings.getURL("/json/select_map_mode.php?panel_id=" + panelId);
			
			RetrievePanel2dRequest pr = new RetrievePanel2dRequest(this);
			pr.execute(url);
			mRetrievePanel2dRequest = new WeakReference<RetrievePanel2dRequest>(pr);
		}
	}
	
	private void stopRetrievePanel2dTask() {
		if (mRetrievePanel2dRequest != null && mRetrievePanel2dRequest.get() != null) {
			mRetrievePanel2dRequest.get().cancel(true);
		}
	}
	
	/**
	 * Only creates and tracks the upload request; it is started elsewhere, through the
	 * BitmapLoader call in onActivityResult. Its callbacks show a progress dialog and then record
	 * the server path.
	 */
	private SaveBackImg2dRequest prepareSaveBackImg2dTask(String path) {
		SaveBackImg2dRequest sir = new SaveBackImg2dRequest(this,path);
		
		mSaveBackImg2dRequest = new WeakReference<SaveBackImg2dRequest>(sir);
		return sir;
	}
	
	/**
	 * Without a network, the pass is cancelled at its start, which also keeps the post-execute
	 * callback from restarting the loop.
	 */
	@Override
	public void onUpdateRequestPreExecute() {
		// Check whether we have connectivity; if not, we don't continue recursive request
		if (getActivity() != null) {
			if (!AppSettings.hasNetwork(getActivity())) {
				stopUpdateTask();
			}
		}
	}

	/**
	 * Applies one device's fresh values to its model and redraws that widget alone. Progress for
	 * ids that are unknown or negative is ignored.
	 */
	@Override
	public void onUpdateRequestProgress(UpdateRequestProgress updateProgress) {
		if (updateProgress.periphId >= 0 && mPeriphIdToWidget2d != null) {
			Widget2d widget2d = mPeriphIdToWidget2d.get(updateProgress.periphId);
			if (widget2d == null) return;
			
			Periph periph = widget2d.periph;
			if (periph == null) return;
			
			// A non-empty in-process value wins: it marks the device busy and replaces the
			// displayed value. Otherwise the busy flag is cleared and the normal value is applied
			// when present.
			if(updateProgress.valueInProcess != null && updateProgress.valueInProcess.length() > 0) {
				periph.isInProcess = 1;
				periph.valueString = updateProgress.valueInProcess;
			} else {
				periph.isInProcess = 0;
				if (updateProgress.valueString != null) periph.valueString = updateProgress.valueString;
			}
			if (updateProgress.valueDate != null) periph.valueDate = updateProgress.valueDate;
			// The server time is also stored globally in ServerNowTime.
			if (updateProgress.now != null) {
				periph.now = updateProgress.now;
				ServerNowTime.set(updateProgress.now);
			}
			if (updateProgress.activeMacro != null) periph.activeMacro = updateProgress.activeMacro;

			// Find corresponding view and update it
			View widget2dView = widgetToView.get(widget2d);
			
			// A widget whose view has been removed keeps its model updates but is not redrawn.
			if (widget2dView != null) {
				updateWidget2d(widget2dView, widget2d);
			}
		}
	}

	/**
	 * Each finished pass starts the next one, which makes polling continuous; startUpdateTask
	 * rebuilds the URLs from the current widgets every time.
	 */
	@Override
	public void onUpdateRequestPostExecute() {
		startUpdateTask();
	}
	
	@Override
	public void onWizardRequestPreExecute() {
		if (getActivity() != null) {
			if (!AppSettings.hasNetwork(getActivity())) {
				stopWizardTask();
			}
		}
	}

	/**
	 * Copies the wizard's name, image, HTML and state into the model and redraws its widget; a
	 * userWidgetId of 0 is ignored.
	 */
	@Override
	public void onWizardRequestProgress(WizardRequestProgress wizardProgress) {
		if (wizardProgress.userWidgetId != 0 && mWizardIdToWidget2d != null) {
			Widget2d widget2d = mWizardIdToWidget2d.get(wizardProgress.userWidgetId);
			if (widget2d == null) return;
			
			Wizard wizard = widget2d.wizard;
			if (wizard == null) return;
			
			// Wizard model will be updated
			wizard.name = wizardProgress.name;
			wizard.img = wizardProgress.img;
			wizard.html = wizardProgress.html;
			wizard.isActive = wizardProgress.isActive;
			
			// Find corresponding view and update it
			View widget2dView = widgetToView.get(widget2d);
			
			if (widget2dView != null) {
				updateWidget2d(widget2dView, widget2d);
			}
		}
	}

	/**
	 * Without a network, a toast is shown and the save is cancelled, so the server copy stays as
	 * it was until a later save.
	 */
	@Override
	public void onSaveRequestPreExecute() {
		if (getActivity() != null) {
			if (!AppSettings.hasNetwork(getActivity())) {
				Toast.makeText(getActivity(), R.string.panel2d_save_panel_error, Toast.LENGTH_LONG).show();
				
				stopSavePanel2dTask();
			}
		}
	}

	@Override
	public void onSavePanel2dRequestPostExecute(Boolean result) {
	}

	@Override
	public void onRetriveRequestPreExecute() {
		if (getActivity() != null) {
			if (!AppSettings.hasNetwork(getActivity())) {
				stopRetrievePanel2dTask();
			}
		}
	}

	/**
	 * A parsed server layout replaces the local model and the panel is redrawn. If parsing fails
	 * or the result is null, the local model stays.
	 */
	@Override
	public void onRetrievePanel2dRequestPostExecute(String result) {
		if (result != null && panel != null) {
			Panel2d remotePanel2d = Panel2dFactory.fromJson(result, panel);
			if (remotePanel2d != null) {
				// Overwrite panel2d
				panel2d = remotePanel2d;
				presentPanel2d();
				// The polls now follow the server's widgets, as onStart starts them.
				if (service != null && isResumed()) {
					stopUpdateTask();
					stopWizardTask();
					startUpdateTask();
					startWizardTask();
				}
			} 
		}
		
		// Check panel state afterwards
		if (panel2d != null && panel2d.widgetList != null && !panel2d.widgetList.isEmpty()) {
			// Runs whether or not the server copy was used, so the empty-panel dialog also closes
			// for a local layout that has widgets.
			hideTutorial();
		}
	}

	/**
	 * Blocks the screen with a progress dialog while the picked image uploads;
	 * onSaveBackImg2dRequestPostExecute and onDestroy dismiss it.
	 */
	@Override
	public void onSaveBackImg2dRequestPreExecute() {
		mProgressDialog = ProgressDialog.show(getActivity(), null, getResources().getString(R.string.panel2d_save_image));
	}

	/**
	 * result is the server-side file name. The stored path is built under the virtual controller's
	 * folder with the "img/mdm/user/" prefix that updatePanelBackground fetches from the server.
	 * With no virtual controller, the path stays as it was.
	 */
	@Override
	public void onSaveBackImg2dRequestPostExecute(String result) {
		dismissProgressDialog();
		if(result != null) {
			int virtualControllerId = Controllers.getVirtualControllerId();
			if (virtualControllerId != 0) {
				// Replace characters not allowed in the image path
				result=result.replaceAll("[^a-zA-Z0-9/_.]", "-");
				// Example: "my photo(1).jpg" is stored as "my-photo-1-.jpg" under
				// img/mdm/user/<id>/bg/.
				panel2d.backgroundImage = "img/mdm/user/" + virtualControllerId + "/bg/" + result;
				
				// Pre-loads the uploaded image at the view's size into the image loader; no
				// listener is needed because updatePanelBackground below displays it.
				ImageSize targetSize = new ImageSize(backgroundImg.getWidth(), backgroundImg.getHeight());
				ImageLoader.getInstance().loadImage(AppSettings.getURL("/" + panel2d.backgroundImage), targetSize, null);
			}
		} else {
			Toast.makeText(getActivity(), R.string.panel2d_save_image_error, Toast.LENGTH_LONG).show();
		}
		
		// Runs on failure too, so the background falls back to whatever the model still holds.
		updatePanelBackground();
	}
	
	/**
	 * Safe to call at any time: it checks that the dialog exists and is showing, and
	 * IllegalStateException from dismiss is caught.
	 */
	private void dismissProgressDialog(){
		try {
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		} catch (IllegalStateException e) {
			System.out.println("IllegalStateException");
		}
		
	}

	/**
	 * Normal means taps act on devices and long presses start a drag; Edit means taps open the
	 * modify dialog. The mode also picks the options menu.
	 */
	private enum PanelMode {
		Normal,
		Edit
	}
	
	/**
	 * Edit-mode click handler bound to one widget.
	 */
	private class ModifyWidgetListener implements View.OnClickListener
	{
		private Widget2d widget2d;
		
		public ModifyWidgetListener(Widget2d widget2d) {
			this.widget2d = widget2d;
		}
		
        @Override
        public void onClick(View v) {
        	presentModifyWidgetMenu(widget2d);
        }
	}

	/**
	 * Normal-mode click handler. Actuators open the action dialog, sensors open a history or graph
	 * view, cameras and GPS devices open their own detail views, and wizards open the wizard
	 * action dialog. Other device types do nothing.
	 */
	private class ActionWidgetListener implements View.OnClickListener
	{
		private Widget2d widget2d;
		
		public ActionWidgetListener(Widget2d widget2d) {
			this.widget2d = widget2d;
		}
		
        @Override
        public void onClick(View v) {
        	if (widget2d.periph != null) {
        		if (widget2d.periph.periphType == Periph.PeriphType.ACTUATOR) {
        			presentActionPeriphMenu(widget2d);
        		} else {
        			Periph periph = widget2d.periph;
            		Bundle args = new Bundle();
            		args.putInt("periphId", periph.id);
            		args.putInt("widgetId", periph.userWidgetId);
            		args.putString("valueUnit", periph.valueUnit);
            		args.putString("periphName", periph.fullName);
            		args.putSerializable("periphType", periph.periphType);
            		args.putString("periphImg", periph.img);
            		args.putString("periphValueType", periph.valueType);
            		
            		Fragment chartDisplay = null;
            		// List and string sensors go to the history view; every other value type,
            		// float included, goes to the graph tabs.
            		if (widget2d.periph.periphType == Periph.PeriphType.SENSOR) {
	            		if(periph.valueType.equals("list") || periph.valueType.equals("string")) {
	            			chartDisplay = new HistoryFragment();
	            		} else if(periph.valueType.equals("float")) {
	            			chartDisplay = new GraphTabFragment();
	            		} else {
	            			chartDisplay = new GraphTabFragment();
	            		}
	            		
	            		chartDisplay.setArguments(args);
	            		((MainActivity) getActivity()).replaceDetailFrag(Panel2dFragment.this, chartDisplay);
            		} else if (widget2d.periph.periphType == Periph.PeriphType.CAMERA) {
            			// Group id 4 is refused the camera view and is the same group for which
            			// startSavePanel2dTask skips saving.
            			if (AppSettings.getGroupId() == AppSettings.GROUP_ID_DEMO) {
            				// An alert notifies the demo user he can't acces this feature
            				Toast.makeText(getActivity(), R.string.demo_forbidden, Toast.LENGTH_LONG).show();
            			} else {
            				// Extra camera arguments: the "intimacy" flag is true only while the
            				// value string is "intimacy_start".
            				args.putBoolean("intimacy", periph.getSmartValueString().equals("intimacy_start"));
            				args.putString("periphValueString", periph.valueString);
            				args.putSerializable("periphValuDateWithOffset", periph.getValueDateWithOffset());
            				args.putString("periphParams", periph.params);
            				CameraFragment cameraFragment = new CameraFragment();
            				cameraFragment.setArguments(args);
            				((MainActivity) getActivity()).replaceDetailFrag(Panel2dFragment.this, cameraFragment);
            			}
            		} else if (widget2d.periph.periphType == Periph.PeriphType.GPS) {
            			// Maps classes are looked up first because they may be missing from the build
            			try {
							// Both map classes are loaded by name first; a failure from either is
							// caught, and the device is shown in the history view instead.
							Class.forName("com.google.android.gms.maps.GoogleMap");
							Class.forName("com.google.android.gms.maps.SupportMapFragment");
							
							args.putString("periphValueString", periph.valueString);
							args.putInt("controllerId", periph.controllerId);
	            			args.putString("periphBeautifulDate", periph.getBeautifulDate());
	            			GeoLocFragment geoLoc = new GeoLocFragment();
	            			geoLoc.setArguments(args);
	            			geoLoc.serviceFragment = new WeakReference<BaseServiceFragment>(Panel2dFragment.this);
	            			((MainActivity) getActivity()).replaceDetailFrag(Panel2dFragment.this, geoLoc);
						} catch (Exception e) {
							chartDisplay = new HistoryFragment();
							
							// Fall back to the history view
							chartDisplay.setArguments(args);
	            			((MainActivity) getActivity()).replaceDetailFrag(Panel2dFragment.this, chartDisplay);
						}
            		}
        		}
        	} else if (widget2d.wizard != null) {
        		presentActionWizardMenu(widget2d);
        	}
        }
	}
	
	/**
	 * Installed by a long press. It moves the view under the finger and keeps the model
	 * coordinates in step. It consumes every touch while installed and removes itself on
	 * ACTION_UP, so later taps reach the click listener again.
	 */
	private class DragAndDropListener implements View.OnTouchListener {
		private Widget2d widget2d;
		
		public DragAndDropListener(Widget2d widget2d) {
			this.widget2d = widget2d;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// The mask drops the pointer index bits, so multi-touch variants of an action compare
			// equal to the plain constants.
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			
			switch(action) {
			case MotionEvent.ACTION_DOWN:
				performViewAndWidgetUpdate(view, event);
				break;
			case MotionEvent.ACTION_MOVE:
				performViewAndWidgetUpdate(view, event);
				break;
			case MotionEvent.ACTION_UP:
				view.setOnTouchListener(null);
				break;
			default:
				break;
			}
			
			return true;
		}
		
		/**
		 * Centres the view on the finger in container coordinates, then converts its position back
		 * to the 0–2000 scale. Example: screen 1920 tall, container 1650 tall, raw Y 900, view 100
		 * tall gives topMargin 900−50−270=580.
		 */
		private void performViewAndWidgetUpdate(View view, MotionEvent event) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			
			// Assumes the container ends at the bottom of the screen, so everything above it is
			// the difference in heights.
			final int usedSpace = screenHeight - fragmentHeight;
			
			int y_cord = (int) event.getRawY() - (view.getHeight()/2) - usedSpace;
			int x_cord = (int) event.getRawX() - (view.getWidth()/2) - fragmentLeft;

			layoutParams.topMargin = y_cord;
			layoutParams.leftMargin = x_cord;
			view.setLayoutParams(layoutParams);
			
			// Update position in model: positions use a base of 2000
			int[] pos = getBackgroundPosAndSize();
			
			// A background with no size yet has no scale, so the model is not updated and division
			// by zero is avoided.
			if (pos[2] == 0 || pos[3] == 0) return ;
			// Position relative to the background origin, scaled to 2000. Example: background {0,
			// 0, 1080, 1500} and view left 540 give x = 2000*540/1080 = 1000.
			int y = Math.round(Widget2d.MAX_COORDINATE*(view.getTop() - pos[1])/pos[3]);
			int x = Math.round(Widget2d.MAX_COORDINATE*(view.getLeft() - pos[0])/pos[2]);
			if (x < 0) x=0;
			if (x > Widget2d.MAX_COORDINATE) x=1800;
			if (y < 0) y=0;
			if (y > Widget2d.MAX_COORDINATE) y=1800;
			widget2d.x = x;
			widget2d.y = y;
		}
	}
	
	/**
	 * Normal-mode long-press handler; returning true consumes the press so the click action does
	 * not also fire.
	 */
	private class AllowDragListener implements View.OnLongClickListener {
		private Widget2d widget2d;
		
		public AllowDragListener(Widget2d widget2d) {
			this.widget2d = widget2d;
		}

		@Override
		public boolean onLongClick(View v) {
	        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
	        // Vibrate for 100 milliseconds
	        vibrator.vibrate(100);
	        
	        // The drag listener is attached to this widget's view only, and only until the finger
	        // lifts.
	        v.setOnTouchListener(new DragAndDropListener(widget2d));
			return true;
		}
	}

	/**
	 * Switches every widget view to edit behaviour. Removing the long-click listener means a
	 * widget can no longer be dragged in edit mode.
	 */
	private void setModifyListeners() {
		for (Widget2d widget2d: widgetToView.keySet()) {
			View v = widgetToView.get(widget2d);
			
			// We remove the long click listener so as to start user defined animations
			v.setOnLongClickListener(null);
			
			v.setOnClickListener(new ModifyWidgetListener(widget2d));
		}
	}
	
	/**
	 * Switches every widget view to normal behaviour. It replaces whatever click listener was
	 * there, so it must be rerun on any view created after the last call.
	 */
	private void setActionListeners() {
		for (Widget2d widget2d: widgetToView.keySet()) {
			View v = widgetToView.get(widget2d);
			
			// We set a long click listener so as to move objects afterwards
			v.setOnLongClickListener(new AllowDragListener(widget2d));
			
			v.setOnClickListener(new ActionWidgetListener(widget2d));
		}
	}
}
