/*
 * Drives a chat input bar made of a message field, a send button and a function panel that holds
 * an emoticon grid, a tool grid or a photo list. m_curMode records the wanted state, and setMode
 * moves the soft keyboard, the panel height and the panel's child view to match; clicks, show and
 * dismiss all lead into it. Pagers are created lazily and reused. Emoticon taps insert spans at
 * the cursor, long presses animate a preview from a background thread, and the camera item writes
 * to a file whose path goes out through PhotoPath.
 */
package com.renletra.widget.bar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renletra.R;
import com.renletra.bean.EmoBean;
import com.renletra.core.MainApp;
import com.renletra.mgr.FaceCopyMgr;
import com.renletra.mgr.MsgCopyMgr;
import com.renletra.misc.CCLog;
import com.renletra.misc.CCScreenInfo;
import com.renletra.misc.MyFileProvider;
import com.renletra.misc.PermissionController;
import com.renletra.widget.CCEditText;
import com.renletra.widget.CCResizeLayout;
import com.renletra.widget.EmotionView;
import com.renletra.widget.GridPagerItem;
import com.renletra.widget.GridPagerOnClickListener;
import com.renletra.widget.GridPagerOnLongClickListener;
import com.renletra.widget.PhotoChannelMenu;

import java.io.File;
import java.util.ArrayList;

public class InputFootBar {
    private ToolItem m_takePhoto;
    private ToolItem m_selectPhoto;
    private ToolItem m_at;
    /**
     * Static, so one flag gates the preview animation for every bar; the preview thread exits once
     * it reads false, and only setIsGifRun changes it.
     */
    private static volatile boolean m_isGifRun = false;

    /**
     * Receives the field's text when send is pressed; the field is cleared right after the
     * callback returns.
     */
    public interface OnClickSend {
        void onClick(String text);
    }

    public static final String FOLDER_IMAGE_CACHE = "cache";
    /**
     * Request code passed to startActivityForResult with the camera intent, so the activity's
     * result handler can tell this capture apart.
     */
    public static final int GET_IMAGE_VIA_CAMERA = 1;

    /**
     * No keyboard and no panel; also the starting state.
     */
    public static final int FUNCTION_MODE_INIT = -1;

    public static final int FUNCTION_MODE_CHAT = 0;

    public static final int FUNCTION_MODE_FACE = 1;

    public static final int FUNCTION_MODE_TOOL = 2;

    public static final int FUNCTION_MODE_PHOTO = 3;

    /**
     * Panel height in dp for the face, tool and photo modes; it is static and not final, so a
     * change applies to every bar.
     */
    public static int FUNCTION_HEIGHT_DP = 180;

    private Activity m_act = null;
    private CCResizeLayout m_parent;

    private RelativeLayout m_inputBar = null;

    private boolean m_isFace = false;
    private ImageButton m_face = null;

    private boolean m_isTool = false;
    private ImageButton m_tool = null;
    private CCEditText m_msgEdit = null;
    private LinearLayout m_function = null;
    private FaceGridPager m_facePager = null;
    private ChatToolGridPage m_toolPager = null;
    private TextView m_sendBtn = null;
    private PhotoListPage m_photoPager = null;
    private RelativeLayout m_rlFacePreview = null;
    private TextView m_tvFaceSign = null;
    private EmotionView m_sdkGifView = null;
    // The one face-preview thread that may run; an older one stops when it is replaced
    private volatile Thread m_gifThread = null;

    /**
     * Mode last passed to setMode; it can name a panel mode whose panel is not shown yet, when
     * setMode only closed the keyboard.
     */
    private int m_curMode = FUNCTION_MODE_INIT;
    private int m_lastMode = FUNCTION_MODE_INIT;

    /**
     * Items for the tool grid; showToolItems rebuilds it and initChatToolGridPage passes it to the
     * pager.
     */
    private ArrayList<GridPagerItem> m_currentItems = null;

    private OnClickSend mOnClickSend;
    private MsgCopyMgr m_copyMgr;
    private PhotoChannelMenu.PhotoPath mOnSetPhotoPath;


    /**
     * Finds the views in the activity. initToolItems must run before showToolItems, whose null
     * checks otherwise make it do nothing, and refreshSendButton must come after initListener
     * because setting a click listener makes the send button clickable again.
     */
    public InputFootBar(Activity act, CCResizeLayout parent, OnClickSend onClickSend, PhotoChannelMenu.PhotoPath onSetPhotoPath) {
        this.m_act = act;
        this.m_parent = parent;
        this.m_inputBar = m_act.findViewById(R.id.input_bar);
        this.m_face = m_act.findViewById(R.id.face);
        this.m_tool = m_act.findViewById(R.id.tool);
        this.m_msgEdit = m_act.findViewById(R.id.edit_msg);
        this.m_function = m_act.findViewById(R.id.function);
        this.m_rlFacePreview = m_act.findViewById(R.id.rl_face_preview);
        this.m_tvFaceSign = m_act.findViewById(R.id.tv_face_sign);
        this.m_sdkGifView = m_act.findViewById(R.id.gifview_image);
        this.m_sendBtn = m_act.findViewById(R.id.send);

        this.m_copyMgr = new MsgCopyMgr(m_act);
        this.m_msgEdit.setChatFootBar(this);
        this.mOnClickSend = onClickSend;
        this.mOnSetPhotoPath = onSetPhotoPath;

        initToolItems();
        showToolItems(false, false);
        initListener();
        refreshSendButton();
    }

    /**
     * Same setup as the other constructor, but the views are looked up under the given view
     * instead of the activity; keep both in step.
     */
    public InputFootBar(Activity act, View view, CCResizeLayout parent, OnClickSend onClickSend, PhotoChannelMenu.PhotoPath onSetPhotoPath) {
        this.m_act = act;
        this.m_parent = parent;
        this.m_inputBar = view.findViewById(R.id.input_bar);
        this.m_face = view.findViewById(R.id.face);
        this.m_tool = view.findViewById(R.id.tool);
        this.m_msgEdit = view.findViewById(R.id.edit_msg);
        this.m_function = view.findViewById(R.id.function);
        this.m_rlFacePreview = view.findViewById(R.id.rl_face_preview);
        this.m_tvFaceSign = view.findViewById(R.id.tv_face_sign);
        this.m_sdkGifView = view.findViewById(R.id.gifview_image);
        this.m_sendBtn = view.findViewById(R.id.send);

        this.m_copyMgr = new MsgCopyMgr(m_act);
        this.m_msgEdit.setChatFootBar(this);
        this.mOnClickSend = onClickSend;
        this.mOnSetPhotoPath = onSetPhotoPath;

        initToolItems();
        showToolItems(false, false);
        initListener();
        refreshSendButton();
    }


    /**
     * One listener serves all four views and picks the action by comparing the clicked view's
     * identity.
     */
    private void initListener() {
        View.OnClickListener ocl = new View.OnClickListener() {

            public void onClick(View v) {
                if (v == m_face) {
                    onClickFace();
                } else if (v == m_tool) {
                    onClickTool();
                } else if (v == m_msgEdit) {
                    setEditText();
                } else if (v == m_sendBtn) {
                    onClickSend();
                }
            }
        };
        m_msgEdit.setOnClickListener(ocl);
        m_tool.setOnClickListener(ocl);
        m_face.setOnClickListener(ocl);
        this.m_sendBtn.setOnClickListener(ocl);
    }


    /**
     * Through the click listener this runs only while the send button is clickable, which
     * refreshSendButton allows when the field holds text or, in photo mode, when photos are
     * selected.
     */
    protected void onClickSend() {
        mOnClickSend.onClick(m_msgEdit.getText().toString());
        m_msgEdit.cleanText();
    }


    /**
     * Hook for the edit field, which was given this bar through setChatFootBar; it re-checks
     * whether send may be pressed.
     */
    public void editTextChange() {
        refreshSendButton();
    }


    /**
     * Tapping the face button while the face panel is open closes everything, otherwise it opens
     * the face panel; onClickTool does the same for tools.
     */
    private void onClickFace() {
        if (m_curMode == FUNCTION_MODE_FACE) {
            setMode(FUNCTION_MODE_INIT);
        } else {
            setMode(FUNCTION_MODE_FACE);
        }
    }


    private void onClickTool() {
        if (m_curMode == FUNCTION_MODE_TOOL) {
            setMode(FUNCTION_MODE_INIT);
        } else {
            setMode(FUNCTION_MODE_TOOL);
        }
    }

    /**
     * Going through INIT first clears the field's focus in hideInputMethod, so the PHOTO case does
     * not stop at its keyboard check.
     */
    public void showPhotoPrepare() {
        setMode(InputFootBar.FUNCTION_MODE_INIT);
        setMode(InputFootBar.FUNCTION_MODE_PHOTO);
    }


    /**
     * The mode is stored before it is applied, so a panel mode that stops early at the keyboard
     * check stays recorded.
     */
    public void setMode(int mode) {
        this.m_lastMode = this.m_curMode;
        this.m_curMode = mode;
        switch (mode) {
            case FUNCTION_MODE_INIT://键盘收起,功能区收起
                hideInputMethod();
                hideFunctionView();
                break;
            case FUNCTION_MODE_CHAT:////键盘弹出,展开,功能区收起
                showSoftInputMethod();
                hideFunctionView();
                break;
            case FUNCTION_MODE_FACE: //功能区展开(添加表情界面)
                // While the keyboard is up on the focused field only the keyboard is closed and no
                // panel is built; setCurrentMode can later re-run the stored mode, and since
                // hideInputMethod cleared the focus, that pass reaches the panel code.
                if (m_msgEdit.isFocused() && m_parent.isSoftInputShow()) {
                    hideInputMethod();
                    CCLog.d("ChatFootBar hideInputMethod");
                    break;
                }
                m_msgEdit.setHint("");
                hideInputMethod();
                changeFunctionViewLayoutParams(FUNCTION_HEIGHT_DP);
                m_function.removeAllViews();
                // With touch focus off, a tap on the field arrives as a click, which setEditText
                // turns into CHAT mode; showSoftInputMethod turns touch focus back on.
                m_msgEdit.setFocusableInTouchMode(false);
                m_tool.setImageResource(R.drawable.sdk_chat_tool_expand_bg);
                m_face.setVisibility(View.VISIBLE);
                m_face.setImageResource(R.drawable.sdk_chat_face_bg);


                // The face pager is built once and reused; removeAllViews above detaches its view
                // from the previous visit before it is added again.
                initFaceGridPager();
                m_function.addView(m_facePager.getView());
                break;
            case FUNCTION_MODE_TOOL:
                if (m_msgEdit.isFocused() && m_parent.isSoftInputShow()) {
                    hideInputMethod();
                    CCLog.d("ChatFootBar hideInputMethod");
                    break;
                }
                m_msgEdit.setHint("");
                m_tool.setImageResource(R.drawable.sdk_chat_tool_collapse_bg);
                m_face.setVisibility(View.VISIBLE);
                m_face.setImageResource(R.drawable.sdk_chat_face_bg);

                hideInputMethod();
                changeFunctionViewLayoutParams(FUNCTION_HEIGHT_DP);
                m_function.removeAllViews();
                m_msgEdit.setFocusableInTouchMode(false);
                // Re-sends m_currentItems to the tool pager each time the tool panel opens.
                initChatToolGridPage();
                m_function.addView(m_toolPager.getView());
                break;
            case FUNCTION_MODE_PHOTO:
                if (m_msgEdit.isFocused() && m_parent.isSoftInputShow()) {
                    hideInputMethod();
                    CCLog.d("ChatFootBar hideInputMethod");
                    break;
                }
                m_msgEdit.setHint("");
                changeFunctionViewLayoutParams(FUNCTION_HEIGHT_DP);
                m_function.removeAllViews();
                m_msgEdit.setFocusableInTouchMode(false);
                initPhotoListPage();
                m_function.addView(m_photoPager.getView());
                // In photo mode the send button follows the photo selection, not the text, so it
                // is enabled with an empty field when photos are selected.
                notifyDataSetChangedPhotoPrepare();
                refreshSendButton(m_photoPager.getSelectedSize() > 0);
                break;
        }
    }

    public void notifyDataSetChangedPhotoPrepare() {
        if (m_photoPager != null) {
            m_photoPager.notifyDataSetChanged();
        }
    }

    /**
     * Setting false makes a running preview thread exit at its next wake-up.
     */
    public static void setIsGifRun(boolean isGifRun) {
        m_isGifRun = isGifRun;
    }

    /**
     * Converts dp to pixels with CCScreenInfo before applying; 0 collapses the panel. The cast
     * requires the panel's parent to be a RelativeLayout.
     */
    private void changeFunctionViewLayoutParams(int heightDp) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_function.getLayoutParams();
        lp.height = CCScreenInfo.dipToPixel(heightDp, m_act);
        m_function.setLayoutParams(lp);
    }


    /**
     * Focus is cleared first so the field no longer counts as focused for setMode's keyboard
     * checks.
     */
    public void hideInputMethod() {
        this.m_msgEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) this.m_act
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.m_msgEdit.getWindowToken(), 0);
    }


    /**
     * Touch focus must be re-enabled before requestFocus, because the panel modes turn it off and
     * a view that is not focusable cannot take focus.
     */
    public void showSoftInputMethod() {
        this.m_msgEdit.setFocusableInTouchMode(true);
        this.m_msgEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.m_act
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.m_msgEdit, InputMethodManager.SHOW_FORCED);
    }


    /**
     * Collapses the panel to height 0, empties it and drops a FACE or TOOL mode back to INIT; CHAT
     * and PHOTO are left as they are, so the CHAT case of setMode keeps its mode.
     */
    public void hideFunctionView() {
        if (m_curMode == FUNCTION_MODE_TOOL) {
            m_curMode = FUNCTION_MODE_INIT;
        }
        if ( m_curMode == FUNCTION_MODE_FACE){
            m_curMode = FUNCTION_MODE_INIT;
        }
        changeFunctionViewLayoutParams(0);
        m_msgEdit.setHint("");
        m_tool.setImageResource(R.drawable.sdk_chat_tool_expand_bg);
        m_face.setVisibility(View.VISIBLE);
        m_face.setImageResource(R.drawable.sdk_chat_face_bg);
        m_function.removeAllViews();
    }

    /**
     * Closes the panel first, then opens the keyboard in CHAT mode.
     */
    private void setEditText() {
        hideFunctionView();
        setMode(FUNCTION_MODE_CHAT);
    }


    /**
     * Built once; both listeners are attached only at creation, so later calls just reuse the
     * pager.
     */
    private void initFaceGridPager() {
        if (m_facePager == null) {
            m_facePager = new FaceGridPager(m_act);
            m_facePager.setOnClickListener(new GridPagerOnClickListener() {

                @Override
                public void onItemClick(GridPagerItem item) {
                    FaceGridPager.FaceItem faceItem = (FaceGridPager.FaceItem) item;
                    int index = 0;
                    switch (faceItem.getType()) {
                        case FaceGridPager.FaceItem.NORMAL:
                            // The face goes in as a span built from its id and its description in
                            // square brackets, inserted at the cursor; nothing is inserted when
                            // FaceCopyMgr returns null.
                            index = m_msgEdit.getSelectionStart();
                            Editable et = m_msgEdit.getEditableText();
                            m_facePager.getFaceSign(faceItem);
                            EmoBean emoBean = faceItem.getEmoBean();
                            FaceCopyMgr fcmgr = m_copyMgr.getFaceMgr();
                            SpannableString spannable = fcmgr.getSpanStringByDisplayString(
                                    fcmgr.createFaceDataHolder(String.valueOf(emoBean.mId), "[" + emoBean.mDes + "]"));
                            if (spannable != null) {
                                et.insert(index, spannable);
                            }
                            break;
                        case FaceGridPager.FaceItem.DELETE:
                            m_msgEdit.onDelete();
                            break;
                        case FaceGridPager.FaceItem.SEND:
                            m_msgEdit.onSend(false);
                            break;
                    }
                }
            });

            m_facePager.setOnLongClickListener(new GridPagerOnLongClickListener() {

                @Override
                public void onLongClickListener(GridPagerItem item, int startX, int startY,
                                                boolean isShow) {
                    FaceGridPager.FaceItem faceItem = (FaceGridPager.FaceItem) item;
                    switch (faceItem.getType()) {
                        case FaceGridPager.FaceItem.NORMAL:
                            final EmoBean emoBean = faceItem.getEmoBean();
                            m_sdkGifView.init(emoBean.mListAllFrames, emoBean.mEmoDurations);
                            // Created on the thread running the callback, so messages from the
                            // preview thread are handled there; each one redraws the view and then
                            // moves it on one frame.
                            final Handler handler = new Handler() {
                                @Override
                                public void dispatchMessage(Message msg) {
                                    m_sdkGifView.invalidate();
                                    m_sdkGifView.moveFrame();
                                }
                            };

                            m_tvFaceSign.setText(emoBean.mDes);

                            RelativeLayout.LayoutParams lp =
                                    new RelativeLayout.LayoutParams(m_rlFacePreview.getLayoutParams());
                            // Places the preview at the touch point, raised by 20 pixels.
                            lp.setMargins(startX, startY - 20, 0, 0);
                            m_rlFacePreview.setLayoutParams(lp);

                            if (isShow) {
                                m_rlFacePreview.setVisibility(View.VISIBLE);
                            } else {
                                m_rlFacePreview.setVisibility(View.GONE);
                            }

                            // Advances the preview animation until gif playback is switched off
                            m_gifThread = new Thread() {
                                @Override
                                public void run() {
                                    while (true) {
                                        // 33 ms per step is about 30 frames per second. Each
                                        // long-press callback replaces the thread (the hide
                                        // callback starts none); a replaced one stops here.
                                        SystemClock.sleep(33);
                                        if (!m_isGifRun || m_gifThread != this) {
                                            break;
                                        }
                                        handler.sendMessage(handler.obtainMessage());
                                    }
                                }
                            };
                            if (isShow) {
                                m_gifThread.start();
                            }

                            break;
                    }
                }
            });
        }
    }

    /**
     * Creates the select-photo, take-photo and @ items; only select-photo goes into the list here,
     * and showToolItems, which the constructors call next, rebuilds the list.
     */
    private void initToolItems() {
        m_currentItems = new ArrayList<GridPagerItem>();
        m_selectPhoto = new ToolItem(m_act.getString(R.string.web_sdk_photo),
                R.drawable.sdk_tool_picture_bg, new ChatToolGridPage.OnToolItemClick() {


            @Override
            public void onToolItemClickCallBack(ToolItem item) {
                // With photos already picked, the item reopens the photo panel instead of the
                // picker menu.
                if (MainApp.getInstance().getPhotoSelectListMgr().getSelectedSize() > 0) {
                    showPhotoPrepare();
                } else {
                    PhotoChannelMenu.showPhysicalMenu(m_act, m_act.getWindow().getDecorView(), mOnSetPhotoPath);
                }
            }

        }, true);

        m_takePhoto = new ToolItem(m_act.getString(R.string.web_sdk_take_photo),
                R.drawable.sdk_tool_photo_bg, new ChatToolGridPage.OnToolItemClick() {


            @Override
            public void onToolItemClickCallBack(ToolItem item) {
                // Without camera permission a request is made and the camera opens only from
                // onAllow; waiting or denial does nothing.
                boolean cameraPermission = PermissionController.hasPermissions(m_act,
                        new String[]{Manifest.permission.CAMERA});

                if (!cameraPermission) {
                    new PermissionController().checkPermissions(m_act,
                            new String[]{Manifest.permission.CAMERA},
                            new PermissionController.IPermissionCallback() {
                                @Override
                                public void onAllow() {
                                    CCLog.i("WebBrowser", "request Camera Permission allow");
                                    startTookPhoto();
                                }

                                @Override
                                public void onWait() {
                                }

                                @Override
                                public void onDenied() {
                                }
                            });
                } else {
                    startTookPhoto();
                }
            }
        });


        m_at = new ToolItem(m_act.getString(R.string.web_sdk_at),
                R.drawable.sdk_tool_at_bg, new ChatToolGridPage.OnToolItemClick() {


            @Override
            public void onToolItemClickCallBack(ToolItem item) {
            }
        });
        m_currentItems.add(m_selectPhoto);
    }

    /**
     * Needs mounted external storage, otherwise shows a toast. Any exception inside, such as one
     * from a null getExternalFilesDir result, ends in the save-path toast.
     */
    private void startTookPhoto() {
        //检查sdcard状态
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            try {
                //尝试存应用外置存储空间
                String path = Environment.getExternalStorageDirectory().getPath();
                // Without both read and write storage permission the photo goes under the
                // app-specific external directory instead of the shared storage root.
                boolean sdPermission = PermissionController.hasPermissions(m_act,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE});
                if (!sdPermission) {
                    // 没有存储权限再换成 应用内部存储空间
                    path = m_act.getExternalFilesDir(null)
                            .getPath();
                    CCLog.i("input foot bar", "change external to internal");
                }
                CCLog.i("path is", path);
                File file = new File(path + File.separator + FOLDER_IMAGE_CACHE + File.separator);
                if (!file.exists()) {
                    file.mkdirs();
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri = null;

                // The host opens the captured photo by this absolute path.
                String fileName = "p" + System.currentTimeMillis() + ".jpg";

                // The path is reported before the camera starts, so the host already holds it when
                // the result comes back.
                mOnSetPhotoPath.setPath(new File(file, fileName).getAbsolutePath());

                File tmpFile = new File(file, fileName);

                // From Android N on, file URIs may not be passed to other apps, so a content URI
                // from the file provider is used, with the package name plus .fileprovider as
                // authority.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = m_act.getPackageName() + ".fileprovider";
                    uri = MyFileProvider.getUriForFile(m_act, authority, tmpFile);
                } else {
                    uri = Uri.fromFile(tmpFile);
                }

                intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                m_act.startActivityForResult(intent, GET_IMAGE_VIA_CAMERA);
            } catch (Exception e) {
                Toast.makeText(m_act, m_act.getString(R.string.web_sdk_save_path_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(m_act, m_act.getString(R.string.web_sdk_sdcard_not_found),
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * A true flag leaves its item out: disablePhoto drops select-photo and disableAt drops the
     * @ item. With both true, the grid is empty.
     */
    private void showToolItems(boolean disablePhoto, boolean disableAt) {
        // Does nothing until initToolItems has created all three items.
        if (this.m_currentItems != null && this.m_selectPhoto != null && this.m_takePhoto != null
                && this.m_at != null) {
            this.m_currentItems.clear();
            if (!disablePhoto) {
                this.m_currentItems.add(this.m_selectPhoto);
            }
            if (!disableAt) {
                this.m_currentItems.add(this.m_at);
            }

            initChatToolGridPage();
        }
    }


    /**
     * Creates the tool pager once and passes it the current items on every call.
     */
    public void initChatToolGridPage() {
        if (m_toolPager == null) {
            m_toolPager = new ChatToolGridPage(m_act);
        }
        m_toolPager.initTools(m_currentItems);
    }

    /**
     * Created once; later visits to photo mode reuse the same page.
     */
    private void initPhotoListPage() {

        if (m_photoPager == null) {
            m_photoPager = new PhotoListPage(m_act, mOnSetPhotoPath);
        }
    }

    /**
     * Blue and clickable when the field holds text, light blue and not clickable otherwise.
     */
    public void refreshSendButton() {

        if (m_msgEdit.isContainText()) {
            m_sendBtn.setTextColor(m_act.getResources().getColor(R.color.sdk_blue));
            m_sendBtn.setClickable(true);
        } else {
            m_sendBtn.setTextColor(m_act.getResources().getColor(R.color.sdk_lightblue));
            m_sendBtn.setClickable(false);
        }

    }

    /**
     * Same styling with the decision left to the caller; photo mode passes whether any photo is
     * selected.
     */
    public void refreshSendButton(boolean can) {
        m_sendBtn.setTextColor(can ? m_act.getResources().getColor(R.color.sdk_blue) : m_act.getResources().getColor(R.color.sdk_lightblue));
        m_sendBtn.setClickable(can);
    }


    /**
     * With both items disabled the tool grid would be empty, so the tool button is hidden. When
     * isChatMode is set, the bar opens the keyboard in CHAT mode after it appears.
     */
    public void show(TranslateAnimation anim, boolean disablePhoto, boolean disableAt, boolean isChatMode) {
        showToolItems(disablePhoto, disableAt);
        boolean showTool = true;
        if (disablePhoto && disableAt) {

            showTool = false;
        }
        m_tool.setVisibility(showTool ? View.VISIBLE : View.GONE);
        m_inputBar.startAnimation(anim);
        m_inputBar.setVisibility(View.VISIBLE);

        if (isChatMode) {
            setEditText();
        }
    }


    public void dismiss(TranslateAnimation anim) {
        // INIT closes the keyboard and panel before the bar is hidden.
        setMode(FUNCTION_MODE_INIT);
        m_inputBar.setVisibility(View.GONE);
    }


    /**
     * Re-applies the stored mode; after a panel mode that only closed the keyboard, this second
     * pass builds the panel.
     */
    public void setCurrentMode() {
        CCLog.d("InputFootBar setCurMode : " + m_curMode);
        this.setMode(this.m_curMode);
    }


    public boolean isShowingFunctionView() {
        return m_curMode == FUNCTION_MODE_FACE || m_curMode == FUNCTION_MODE_TOOL || m_curMode == FUNCTION_MODE_PHOTO;
    }


    /**
     * Returns 0 until the bar has been laid out.
     */
    public int getInputBarHeight() {
        return this.m_inputBar.getHeight();
    }
}
