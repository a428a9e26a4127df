/*
 * Plays a recorded training presentation from an SQLite content database, where each slide has a
 * background image, optional audio, and stroke and cursor rows keyed by slide number and second.
 * onCreateView builds the database path, reads the ordered slide numbers, binds the views and
 * loads the first slide through loadPlayerData_FromDB, which every later slide change, replay,
 * seek and mode switch also goes through. In audio mode a background thread polls the MediaPlayer
 * every 250 ms and, on the UI thread, draws the strokes and moves the cursor image recorded for
 * the current second. With NbooAuto false, taps instead step through the slide's stroke groups.
 * The fields NintCurrIndex, mediaPlayer, Nbooo and NobjTh are shared by these paths, and
 * onDestroyView releases the player and restores the system bars.
 */
package com.renroza.salesdiary.trainingplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renroza.salesdiary.R;
import com.renroza.salesdiary.base.support.BaseFragment;
import com.renroza.salesdiary.base.widgets.SingleClickListener;
import com.renroza.salesdiary.main.MainActivity;
import com.renroza.salesdiary.training.ContentDB;
import com.renroza.salesdiary.util.OnBackButtonPressedListener;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

import in.renroza.base.orm.OEDataRow;
import in.renroza.base.utils.DrawerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrainingPlayerFragment extends BaseFragment {

    private static final String TAG = null;
    /**
     * Number of slides read from the slide table; with NintCurrIndex it bounds swipes and fills
     * the "Slide x of y" label.
     */
    int NintNoOfFolders = 0;
    Context mContext;
    /**
     * Polling thread started by loadMediaTH. Its loop runs only while this field still refers to
     * it, so assigning null or a newer thread ends the old loop at its next check.
     */
    Thread NobjTh;
    /**
     * Drawing surface that receives the slide image as its background, the stroke strings and the
     * screen size.
     */
    CView NobjCView;
    ImageView btnCursor;
    Button btnRedraw, btnPause, NobjbuttonMusicNoMusic;
    LinearLayout NobjLinearLayoutScreenControls, NobjLinearLayoutPlayer;
    TextView tvTime, tvStatus;
    /**
     * Replaced on each slide load; mediaplayerinitialize and loadPlayerData_FromDB release the
     * previous instance first.
     */
    MediaPlayer mediaPlayer;
    SeekBar seekbarplayer;
    /**
     * Defaults to "database.db" unless a nonzero content_id supplies datas_fname; NstrDBPath is
     * that name appended to MainActivity.ContentStoragePath, and every query opens it.
     */
    String NstrDBName ="database.db", NstrDBPath = "";
    /**
     * NobjArySlides holds slide numbers in ascending order, indexed by NintCurrIndex.
     * NobjAryGroupNos holds the current slide's distinct group numbers and is filled only when
     * NbooAuto is false.
     */
    ArrayList<Integer> NobjArySlides = new ArrayList<Integer>(), NobjAryGroupNos;
    /**
     * Set by the first back press and cleared by a delayed runnable 2000 ms later.
     */
    boolean NbooDoubleBackToExit = false;
    /**
     * Loop flag of the polling thread, cleared when playback stops, on reload and in
     * onDestroyView.
     */
    boolean Nbooo = true;
    private Bundle bundle;
    private View mView;
    /**
     * Set at the start of every slide load and cleared when audio stops; setButton uses it to
     * choose blue (playing) or green (stopped) arrows.
     */
    private boolean NbooPlaying = false;
    private TextView tvSlideNo, tvNext, tvPrevious;
    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP X to tell swipes from taps.
     */
    private int NintFirstX = 0;
    private boolean booOnTouch = false;
    /**
     * Minimum horizontal travel in pixels before a touch counts as a swipe.
     */
    private int NintMaxDistance = 150;
    /**
     * Index into NobjArySlides of the slide on screen; swiped changes it only after a bounds
     * check.
     */
    private int NintCurrIndex = 0;
    /**
     * True while the user drags the seek bar, so the polling thread does not overwrite the thumb
     * position.
     */
    private Boolean NbooSeekbar = false;
    /**
     * Index into NobjAryGroupNos of the last group drawn when NbooAuto is false;
     * loadListOfGroup_Nos leaves it at -1 when the slide has no groups.
     */
    private int NintCurrentLoadedGroupIndex = 0;
    /**
     * NbooPause is set by the pause button and makes the polling loop skip its UI work. NbooAuto
     * picks audio-driven playback (true) or tap-driven group stepping (false).
     */
    private boolean NbooPause = false, NbooAuto=true;
    /**
     * Tracks whether the player controls are shown; each click on the canvas flips it and the
     * layout's visibility together.
     */
    private boolean cutControl=true;
    /**
     * Order matters here: the database path must exist before the slide list is read, and the
     * views must be bound before the first slide loads, because loadPlayerData_FromDB writes to
     * the canvas, seek bar and labels.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        mContext = getActivity();
        OEDataRow NobjCon = null;
        mView = inflater.inflate(R.layout.training_main, null);

        bundle = getArguments();

        // Only a nonzero content_id replaces the database name. If the content lookup throws, the
        // default name stays and a toast reports the failure.
        if (bundle.containsKey("content_id")) {
            if (bundle.getInt("content_id") != 0) {
                try {
                    NobjCon = new ContentDB(mContext).select(bundle.getInt("content_id"));
                    NstrDBName = NobjCon.getString("datas_fname");
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "Failed to get Content Data", Toast.LENGTH_SHORT).show();

                }
            }
        }

        NstrDBPath = MainActivity.ContentStoragePath + NstrDBName;

        // The slide count is taken from this list, so an empty slide table gives a count of 0.
        NobjArySlides = getSlideList();

        NintNoOfFolders = NobjArySlides.size();

        loadUIElementsAndInitialize();

        // Loads slide index 0 from second 0 without seeking.
        loadPlayerData_FromDB(NintCurrIndex, 0, false);

        // When NbooAuto is false no audio drives the seek bar, so it is hidden.
        if(!NbooAuto) {
            seekbarplayer.setVisibility(View.INVISIBLE);
        }

        // Only logs display name, size, density and orientation; nothing it reads is stored.
        loadScreen();

        // Back needs two presses within 2000 ms. The first only arms NbooDoubleBackToExit. The
        // second asks for confirmation, and confirming releases the player.
        scope.main().setOnBackPressed(new OnBackButtonPressedListener() {
            @Override
            public boolean onBackPressed() {

                // Reached only when the second press comes within 2000 ms; the dialog decides
                // whether the session really closes.
                if (NbooDoubleBackToExit) {

                    // Pop-up Confirmation
                    SweetAlertDialog pDialog = new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Close Training Session?")
                            .setContentText("Sure you want to close Training!")
                            .setCancelText("No,cancel plx!")
                            .setConfirmText("Yes,Close!")
                            .showCancelButton(true)
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                    // Clearing NobjTh makes the polling loop condition fail, so
                                    // that thread stops at its next check.
                                    NobjTh = null;
                                    try {
                                        if (mediaPlayer != null) {
                                            mediaPlayer.release();
                                        }
                                    } catch (Exception e) {
                                    }
                                    // The listener is removed before forwarding the press, so the
                                    // activity's own back handling runs instead of calling this
                                    // listener again.
                                    scope.main().setOnBackPressed(null);
                                    scope.main().onBackPressed();
                                }
                            });
                    pDialog.show();
                    return true;
                } else {
                    NbooDoubleBackToExit = true;
                    Toast.makeText(mContext, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    // The Handler posts to the looper of the thread running this callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NbooDoubleBackToExit = false;
                        }
                    }, 2000);
                }
                return false;
            }
        });

        return mView;

    }

    /*------------------------------------------------on Destroy---------------------------------------*/

    @Override
    public void onDestroyView() {
        // Teardown mirrors the confirm path of the back dialog: stop the thread, release audio,
        // and undo hideBar.
        super.onDestroyView();
        // stop the playback polling thread
        Nbooo = false;
        // Nulling NobjTh also fails the loop's identity check. The thread may still be inside its
        // 250 ms sleep and exits when it wakes.
        try {
            if(NobjTh!=null)
            {
                NobjTh=null;
            }
        } catch (Exception e) {

        }
        try{
            if(mediaPlayer!=null)
            {
                mediaPlayer.release();
            }
        }catch (Exception e) {

        }

        // Restores the action bar and status bar hidden by hideBar during setup.
        showBar();
    }

    /*-----------------Load Media Initialize -------------------*/
    private void mediaplayerinitialize(String music) {
        // Releasing first keeps a single live MediaPlayer; any new player also clears NbooPause.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();

        NbooPause = false;

        try {

            File file = new File(music);

            // If the file is missing the new player stays unprepared. Callers check existence
            // before calling, then call start().
            if (file.exists() == true) {
                mediaPlayer.setDataSource(music);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare() is synchronous, so getDuration() is usable as soon as this returns.
                mediaPlayer.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*------------------------------------------------ UI-Elements-----------------------------------*/
    private void loadUIElementsAndInitialize() {
        // The canvas listeners refer to NobjLinearLayoutPlayer, which loadAndHandleLayouts binds
        // later; this works because the listeners only read it when a touch or click arrives.
        loadAndHandleView();
        loadAndHandleSeekbar();
        loadAndHandleTextViews();
        loadAndHandleButton();
        loadAndHandleLayouts();
        hideBar();
    }

    /**
     * Binds the canvas, passes it the display's pixel size, and attaches a click listener that
     * toggles the player controls and a touch listener that turns swipes into slide changes and
     * taps into group steps.
     */
    private void loadAndHandleView() {

        NobjCView = (CView) mView.findViewById(R.id.cvtrain);


        int screenWidth = 0, screenHeight = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        NobjCView.SetScreenDimensions(screenWidth, screenHeight);


        NobjCView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cutControl){
                    NobjLinearLayoutPlayer.setVisibility(View.INVISIBLE);
                    cutControl=false;
                }
                else {
                    NobjLinearLayoutPlayer.setVisibility(View.VISIBLE);
                    cutControl=true;
                }
            }
        });
        NobjCView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only DOWN and UP matter; the path in between is ignored, so only the start and
                // end X decide the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    booOnTouch = true;
                    NintFirstX = (int) event.getX();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    int NintLastX = (int) event.getX();
                    if (booOnTouch) {
                        if (NintLastX > NintFirstX) {
                            // A rightward swipe must travel more than NintMaxDistance pixels to
                            // go to the previous slide.
                            if (NintLastX - NintMaxDistance > NintFirstX) {
                                swiped(false);
                            }
                        } else if (NintLastX < NintFirstX) {
                            // Leftward swipe to the next slide. Example: DOWN at x=400, UP at
                            // x=200 gives 200+150=350, which is below 400, so swiped(true) runs.
                            // An UP at x=300 gives 450, which is not below 400, so nothing
                            // happens.
                            if (NintLastX + NintMaxDistance < NintFirstX) {
                                swiped(true);
                            }
                        } else {
                            // Equal X counts as a tap. With NbooAuto true a tap does nothing here.
                            if (NbooAuto) {

                            } else {
                                // Example: groups [3, 5, 7] with the index at 0; a tap moves it to
                                // 1 and draws group 5. At index 2 nothing more loads, but
                                // setButton_Manual still refreshes the arrows.
                                int currentIndex = NintCurrentLoadedGroupIndex + 1;
                                if (currentIndex < NobjAryGroupNos.size()) {
                                    NintCurrentLoadedGroupIndex = currentIndex;
                                    loadStrokeGroup(NstrDBPath, NintCurrentLoadedGroupIndex);
                                }
                                setButton_Manual();
                            }
                        }
                        booOnTouch = false;
                    }
                }
                // Returning false lets the view's own touch handling run too, so the click
                // listener still fires and toggles the controls.
                return false;
            }
        });

    }

    /**
     * The seek bar counts whole seconds, because loadPlayerData_FromDB sets its max to the
     * duration divided by 1000.
     */
    private void loadAndHandleSeekbar() {
        seekbarplayer = (SeekBar) mView.findViewById(R.id.seekbarPlayer);
        seekbarplayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb reloads the current slide, restarting audio, then seeks to
                // the chosen second and redraws every stroke up to it.
                NbooSeekbar = false;
                loadPlayerData_FromDB(NintCurrIndex, seekBar.getProgress(), true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                NbooSeekbar = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

        });
    }

    private void loadAndHandleTextViews(){
        tvNext = mView.findViewById(R.id.textViewGoToRight);
        tvPrevious = mView.findViewById(R.id.textViewGoToLeft);
        tvSlideNo = (TextView) mView.findViewById(R.id.textSlideNo);
        tvStatus = mView.findViewById(R.id.textViewStatus);
        tvTime = mView.findViewById(R.id.textViewTime);

        tvStatus.setText("Status : ");
        tvTime.setText("Time : ");
    }

    /**
     * Binds the replay, pause and audio-mode buttons. The audio-mode button is hidden, but its
     * handler flips NbooAuto and reloads the current slide.
     */
    private void loadAndHandleButton(){
        btnCursor = (ImageView) mView.findViewById(R.id.buttoncursor);

        btnRedraw = (Button) mView.findViewById(R.id.buttonredraw);
        // Replay reloads the current slide from second 0.
        btnRedraw.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                Toast.makeText(mContext, "Replaying", Toast.LENGTH_SHORT).show();
                loadPlayerData_FromDB(NintCurrIndex, 0, false);
            }
        });

        btnPause = (Button) mView.findViewById(R.id.buttonpause);
        // Pause and resume act only on an existing player. NbooPause stops the polling loop's UI
        // updates while paused.
        btnPause.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        btnPause.setBackgroundResource(R.drawable.play_icon);
                        NbooPause = true;
                        // The cursor image is moved to fixed spots: 20,20 on pause and 50,50 on
                        // resume.
                        btnCursor.setX(20);
                        btnCursor.setY(20);
                    } else {
                        mediaPlayer.start();
                        btnPause.setBackgroundResource(R.drawable.pause_icon);
                        NbooPause = false;
                        btnCursor.setX(50);
                        btnCursor.setY(50);
                    }
                }
            }
        });

        NobjbuttonMusicNoMusic = (Button) mView.findViewById(R.id.buttonmuteunmute);
        NobjbuttonMusicNoMusic.setVisibility(View.GONE);

        NobjbuttonMusicNoMusic.setOnClickListener(new SingleClickListener() {
            @Override
            public void onClicked(View view) {
                if (NbooAuto) {
                    NobjbuttonMusicNoMusic.setBackgroundResource(R.drawable.nomusic);
                    NbooAuto = false;
                    Toast.makeText(mContext, "No Audio", Toast.LENGTH_SHORT).show();
                } else {
                    NobjbuttonMusicNoMusic.setBackgroundResource(R.drawable.music);
                    NbooAuto = true;
                    Toast.makeText(mContext, "With Audio", Toast.LENGTH_SHORT).show();
                }
                reloadCurrentPlayer();
            }
        });
    }

    /**
     * bringToFront puts both control layouts in front of the canvas in their parent's draw order.
     */
    private void loadAndHandleLayouts(){
        NobjLinearLayoutScreenControls = (LinearLayout) mView.findViewById(R.id.llScreenControls);
        NobjLinearLayoutScreenControls.bringToFront();

        NobjLinearLayoutPlayer = (LinearLayout) mView.findViewById(R.id.llplayer);
        NobjLinearLayoutPlayer.bringToFront();
    }

    /*-------------------------------------------LoadPlayerUI---------------------------------------------------*/

    private void loadPlayerData_FromDB(int index, int seekparam, boolean seek) {
        // NbooPlaying is set before anything else so the closing setButton call shows the blue
        // playing arrows.
        NbooPlaying = true;
        try {
            if(mediaPlayer!=null)
            {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            NobjCView.redrawd();
        } catch (Exception e) {

        }

        // The database is opened and closed for each query; the slide row is read once and the
        // cursor and database are closed before any file work.
        SQLiteDatabase db = mContext.openOrCreateDatabase(NstrDBPath, Context.MODE_PRIVATE, null);
        // The row is picked by slide number, not by position. With no matching row both path
        // strings stay empty.
        Cursor c = db.rawQuery("Select image,audio from slide where no=" + NobjArySlides.get(index), null);
        String strpath = "", strAudiopath = "";
        if (c.getCount() > 0) {
            c.moveToNext();
            strpath = MainActivity.ContentStoragePath + c.getString(0);
            strAudiopath = MainActivity.ContentStoragePath + c.getString(1);
        }
        c.close();
        db.close();
        try {

            File file_loadimage = new File(strpath);
            if (file_loadimage.exists()) {
                Drawable d = Drawable.createFromPath(strpath);
                NobjCView.setBackground(d);
            }
            // Audio starts only when NbooAuto is true and the file exists. Example: a duration of
            // 95400 ms sets the seek bar max to 95.
            if (NbooAuto) {
                File file_loadaudio = new File(strAudiopath);
                if(file_loadaudio.exists()) {
                    mediaplayerinitialize(strAudiopath);
                    mediaPlayer.start();
                    NbooPause = false;
                    seekbarplayer.setMax(mediaPlayer.getDuration() / 1000);
                }
            }
            // With NbooAuto true, drawing is handed to the polling thread. Otherwise the slide's
            // groups are loaded and the first group is drawn at once.
            if (NbooAuto) {
                loadMediaTH();
            } else {
                NintCurrentLoadedGroupIndex = 0;
                loadListOfGroup_Nos();
                loadStrokeGroup(NstrDBPath, NintCurrentLoadedGroupIndex);
                setButton_Manual();
            }

            // Seeking happens after playback has started, so the player jumps forward from a
            // running state.
            if (seek) {
                loadPlayerToPosition(seekparam, NstrDBPath);
            }

        } catch (Exception ex) {
            String st = ex.getMessage();
        }
        // Runs even if loading threw, because the catch above swallows the exception.
        setButton();
    }

    /**
     * Seconds become milliseconds for seekTo. Example: 12 seeks to 12000 ms, and every stroke of
     * this slide with second 0 through 12 is drawn again in query order.
     */
    private void loadPlayerToPosition(int seconds, String dbPath) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(seconds * 1000);

            try {
                NobjCView.redrawd();
            } catch (Exception e) {

            }

            ArrayList<String> aryStrokes = getAllStrokes(seconds, dbPath);
            for (int i = 0; i < aryStrokes.size(); i++) {
                loadStrokeOnCanvas(aryStrokes.get(i));
            }
        }
    }

    /**
     * Posted to the UI thread because the polling thread also calls it when its loop ends. Black
     * marks a direction with no slide; blue means playing and green means stopped.
     */
    private void setButton() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                tvSlideNo.setText("Slide " + (NintCurrIndex + 1) + " of " + NintNoOfFolders);
                if (NbooPlaying) {
                    // A single slide blacks out both arrows. Otherwise the first and last index
                    // each black out one side. Example: 3 slides at index 2 gives next black and
                    // previous blue or green.
                    if (NintCurrIndex == 0 && NintNoOfFolders == 1) {
                        tvNext.setBackgroundColor(Color.BLACK);
                        tvPrevious.setBackgroundColor(Color.BLACK);
                    } else if (NintCurrIndex == NintNoOfFolders - 1) {
                        tvNext.setBackgroundColor(Color.BLACK);
                        tvPrevious.setBackgroundColor(Color.BLUE);
                    } else if (NintCurrIndex == 0) {
                        tvNext.setBackgroundColor(Color.BLUE);
                        tvPrevious.setBackgroundColor(Color.BLACK);
                    } else {
                        tvNext.setBackgroundColor(Color.BLUE);
                        tvPrevious.setBackgroundColor(Color.BLUE);
                    }
                } else {
                    if (NintCurrIndex == 0 && NintNoOfFolders == 1) {
                        tvNext.setBackgroundColor(Color.BLACK);
                        tvPrevious.setBackgroundColor(Color.BLACK);
                    } else if (NintCurrIndex == NintNoOfFolders - 1) {
                        tvNext.setBackgroundColor(Color.BLACK);
                        tvPrevious.setBackgroundColor(Color.GREEN);
                    } else if (NintCurrIndex == 0) {
                        tvNext.setBackgroundColor(Color.GREEN);
                        tvPrevious.setBackgroundColor(Color.BLACK);
                    } else {
                        tvNext.setBackgroundColor(Color.GREEN);
                        tvPrevious.setBackgroundColor(Color.GREEN);
                    }
                }
            }
        });
    }

    /**
     * Arrow colours when NbooAuto is false. Green marks the slide as fully drawn, either because
     * it has no groups or because the last group is loaded; blue means groups remain to tap
     * through.
     */
    private void setButton_Manual() {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                tvSlideNo.setText("Slide " + (NintCurrIndex + 1) + " of " + NintNoOfFolders);
                // With no groups the index is left at 0 by the tap handler, and the arrows use the
                // same colours as the stopped state in setButton.
                if (NintCurrentLoadedGroupIndex == 0 && NobjAryGroupNos.size() == 0) {
                    if (NintCurrIndex == 0 && NintNoOfFolders == 1) {
                        tvNext.setBackgroundColor(Color.BLACK);
                        tvPrevious.setBackgroundColor(Color.BLACK);
                    } else if (NintCurrIndex == NintNoOfFolders - 1) {
                        tvNext.setBackgroundColor(Color.BLACK);
                        tvPrevious.setBackgroundColor(Color.GREEN);
                    } else if (NintCurrIndex == 0) {
                        tvNext.setBackgroundColor(Color.GREEN);
                        tvPrevious.setBackgroundColor(Color.BLACK);
                    } else {
                        tvNext.setBackgroundColor(Color.GREEN);
                        tvPrevious.setBackgroundColor(Color.GREEN);
                    }
                } else {
                    if (NintCurrIndex == 0 && NintNoOfFolders == 1) {
                        tvNext.setBackgroundColor(Color.BLACK);
                        tvPrevious.setBackgroundColor(Color.BLACK);
                    } else if (NintCurrIndex == NintNoOfFolders - 1) {
                        tvNext.setBackgroundColor(Color.BLACK);
                        // On the last slide next stays black and only previous shows the group
                        // state; on the first slide only next does.
                        if (NintCurrentLoadedGroupIndex == NobjAryGroupNos.size() - 1) {
                            tvPrevious.setBackgroundColor(Color.GREEN);
                        } else {
                            tvPrevious.setBackgroundColor(Color.BLUE);
                        }
                    } else if (NintCurrIndex == 0) {
                        if (NintCurrentLoadedGroupIndex == NobjAryGroupNos.size() - 1) {
                            tvNext.setBackgroundColor(Color.GREEN);
                        } else {
                            tvNext.setBackgroundColor(Color.BLUE);
                        }
                        tvPrevious.setBackgroundColor(Color.BLACK);
                    } else {
                        if (NintCurrentLoadedGroupIndex == NobjAryGroupNos.size() - 1) {
                            tvNext.setBackgroundColor(Color.GREEN);
                            tvPrevious.setBackgroundColor(Color.GREEN);
                        } else {
                            tvNext.setBackgroundColor(Color.BLUE);
                            tvPrevious.setBackgroundColor(Color.BLUE);
                        }
                    }
                }
            }
        });
    }

    /*-----------------------------------------Swipe-----------------------------------------------------*/

    private void swiped(boolean direction) {
        // true means next slide and false means previous.
        int newindex;
        if (direction) {
            newindex = NintCurrIndex + 1;
        } else {
            newindex = NintCurrIndex - 1;
        }
        // A single slide never changes.
        if ((NintCurrIndex == 0) && NintNoOfFolders == 1) {
        } else {
            // Out-of-range targets are dropped. Example: swiping back on index 0 gives -1, and the
            // slide stays.
            if (newindex < NintNoOfFolders && newindex >= 0) {
                NintCurrIndex = newindex;
                loadPlayerData_FromDB(newindex, 0, false);
            }
        }
    }

    /*-----------------------------------------GroupName List------------------------------------------*/

    private void loadListOfGroup_Nos() {
        // Rebuilds the group list for the current slide. The index starts at -1 and becomes 0 once
        // any row is read.
        NobjAryGroupNos = new ArrayList<Integer>();
        String dbname = Environment.getExternalStorageDirectory() +"/gtrain/asd.db";
        String paramname = NstrDBPath;
        NintCurrentLoadedGroupIndex = -1;
        int slideNo = NobjArySlides.get(NintCurrIndex);
        SQLiteDatabase db = mContext.openOrCreateDatabase(paramname, Context.MODE_PRIVATE, null);
        // DISTINCT removes duplicate group numbers; with no ORDER BY the order is whatever SQLite
        // returns.
        Cursor c = db.rawQuery("select distinct(groupname) from instructions where no=" + slideNo, null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                NobjAryGroupNos.add(c.getInt(0));
                NintCurrentLoadedGroupIndex = 0;
            }
        }
        c.close();
        db.close();

    }

    /*---------------------------------------Load Stroke Group----------------------------------------*/

    private void loadStrokeGroup(String dbPath, int index) {
        // Does nothing when the slide has no groups; otherwise the index must be a valid position
        // in NobjAryGroupNos.
        if (NobjAryGroupNos.size() > 0) {
            int name = NobjAryGroupNos.get(index);
            String paramname = Environment.getExternalStorageDirectory() + "/gtrain/asd.db";
            int slideNo = NobjArySlides.get(NintCurrIndex);
            SQLiteDatabase db = mContext.openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
            // Every stroke row of the slide in that group is drawn, one posted UI task per row.
            Cursor c = db.rawQuery("Select strokes,name from instructions where no=" + slideNo + " and groupname=" + name, null);
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    String strokes = c.getString(0);
                    loadStrokeOnCanvas(strokes);
                }
            }
            c.close();
            db.close();
        }
    }

    /*-------------------------------------------Retrive slide list------------------------------------*/

    private ArrayList<Integer> getSlideList() {
        // Returns slide numbers in ascending order; an empty table gives an empty list.
        ArrayList<Integer> folders = new ArrayList<Integer>();
        SQLiteDatabase db = mContext.openOrCreateDatabase(NstrDBPath, Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT no FROM slide ORDER BY no", null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                folders.add(c.getInt(0));
            }
        }
        c.close();
        db.close();
        return folders;
    }

    /**
     * Stops the polling thread and audio, then reloads the current slide from second 0 in the mode
     * set by NbooAuto. The seek bar is shown only when NbooAuto is true.
     */
    private void reloadCurrentPlayer() {
        Nbooo = false;
        NbooPlaying = false;
        try {
            if(NobjTh!=null)
            {
                NobjTh=null;
            }
        } catch (Exception e) {

        }
        try{
            if(mediaPlayer!=null)
            {
                mediaPlayer.release();
            }
        }catch (Exception e) {

        }
        // The player released above is released again inside loadPlayerData_FromDB before a new
        // one is made.
        loadPlayerData_FromDB(NintCurrIndex, 0, false);
        if (!NbooAuto) {
            seekbarplayer.setVisibility(View.INVISIBLE);
        } else {
            seekbarplayer.setVisibility(View.VISIBLE);
        }
    }

    /*-------------------------------------Methods used by MediaTH-----------------------------------------*/

    private void loadMediaTH() {
        // Nbooo must be set before the thread starts, or the loop would not run when a previous
        // stop left it false.
        Nbooo = true;
        NobjTh = new Thread(new Runnable() {
            public void run() {
                // Comparing NobjTh with the current thread lets a newer thread, or a null, retire
                // this one without touching Nbooo.
                while (Nbooo && NobjTh == Thread.currentThread()) {
                    if (!NbooPause) {
                        // All player and view access happens in this posted runnable, so the
                        // background thread itself only sleeps and posts.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (mediaPlayer.isPlaying() == true) {
                                        // Position is truncated to whole seconds. Polling every
                                        // 250 ms sees each second up to four times, and each time
                                        // loads that second's strokes and cursor rows again.
                                        int c = mediaPlayer.getCurrentPosition() / 1000;
                                        if (!NbooSeekbar) {
                                            seekbarplayer.setProgress(c);
                                        }
                                        tvStatus.setText("Status : Playing");
                                        tvTime.setText("Time : " + c);
                                        getAndloadStrokeOnCanvas(c);
                                        getAndloadCursorOnCanvas(c);
                                    } else {
                                        // When the audio is no longer playing the loop ends after
                                        // this tick and NbooPlaying turns off.
                                        Nbooo = false;
                                        tvStatus.setText("Status : Not Playing");
                                        NbooPlaying = false;
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                    // The sleep runs even while paused, so a paused loop wakes every 250 ms
                    // without posting any work.
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // When the loop ends, the arrows are refreshed, switching to the green stopped
                // colours if NbooPlaying was cleared.
                setButton();
            }
        });
        NobjTh.start();
    }

    /**
     * Called on the UI thread each poll tick. It loads only rows of the current slide at exactly
     * this second whose name is "S".
     */
    private void getAndloadStrokeOnCanvas(int sec) {
        SQLiteDatabase db = null;
        try {
            int slideNo = NobjArySlides.get(NintCurrIndex);
            db = mContext.openOrCreateDatabase(NstrDBPath, Context.MODE_PRIVATE, null);
            Cursor c = db.rawQuery("Select name,strokes from instructions where no=" + slideNo + " and second=" + sec, null);
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    if (name.equals("S")) {
                        String strokes = c.getString(1);
                        loadStrokeOnCanvas(strokes);
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            // The database is closed in finally, so a failed query still releases it; the cursor
            // itself is not closed here.
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Rows are matched on second only, with no slide number in the query; each row moves the
     * cursor image in turn, so the last row read decides where it ends up.
     */
    private void getAndloadCursorOnCanvas(int second) {
        SQLiteDatabase db = null;
        try {
            db = mContext.openOrCreateDatabase(NstrDBPath, Context.MODE_PRIVATE, null);
            Cursor c = db.rawQuery("Select X,Y from Cursors where second=" + second, null);
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    int x = c.getInt(0);
                    int y = c.getInt(1);
                    loadCursorOnCanvas(x, y);
                }
            }
        } catch (Exception ex) {
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Coordinates pass through the canvas view's getX before positioning the cursor image; any
     * exception is swallowed and the cursor stays where it was.
     */
    private void loadCursorOnCanvas(final int X, final int Y) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    int xx = NobjCView.getX(X);
                    int yy = NobjCView.getX(Y);

                    btnCursor.setX(xx);
                    btnCursor.setY(yy);

                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Each stroke string is handled in its own posted task: redrawd runs first, then drawmypath
     * draws the string on the canvas.
     */
    private void loadStrokeOnCanvas(final String strokeditems) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    NobjCView.redrawd();
                    NobjCView.drawmypath(strokeditems);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Unlike getAndloadStrokeOnCanvas, this takes every row up to the given second regardless of
     * name, in query order.
     */
    private ArrayList<String> getAllStrokes(int sec, String dbpath) {
        ArrayList<String> paramlist = new ArrayList<String>();
        String name = Environment.getExternalStorageDirectory() + "/gtrain/asd.db";
        String paramname = dbpath;
        SQLiteDatabase db = mContext.openOrCreateDatabase(paramname, Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("Select strokes from instructions where no=" + NobjArySlides.get(NintCurrIndex) + " and second<=" + sec, null);
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                String strokes = c.getString(0);
                paramlist.add(strokes);
            }
        }
        c.close();
        db.close();

        return paramlist;
    }

    /*--------------------------------------System Ui change---------------------------------*/

    private void hideBar() {
        try {
            // Hide Status Bar
            View decorView = getActivity().getWindow().getDecorView();
            // The fullscreen flag hides the status bar; the action bar is hidden next, and any
            // exception is swallowed.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            scope.main().getSupportActionBar().hide();
        } catch (Exception ex) {
        }
    }

    private void showBar() {
        try {
            scope.main().getSupportActionBar().show();

            // Show Status Bar
            View decorView = getActivity().getWindow().getDecorView();
            // Restores the status bar with layout-stable flags after the action bar is shown
            // again.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } catch (Exception ex) {
        }
    }

    /**
     * Diagnostic only: it logs display name, size, density and orientation, and nothing read here
     * is kept or used.
     */
    private void loadScreen() {
        String displayName;
        Display primaryDisplay = getActivity().getWindowManager().getDefaultDisplay();
        displayName = primaryDisplay.getName();
        Log.i(TAG, "displayName  = " + displayName);

        // Get DIsplay Resolution
        int height, width;
        Point point = new Point();
        primaryDisplay.getSize(point);
        width = point.x;
        height = point.y;
        Log.i(TAG, "width        = " + width);
        Log.i(TAG, "height       = " + height);

// Get DPI
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int heightPixels = displaymetrics.heightPixels;
        int widthPixels = displaymetrics.widthPixels;
        int densityDpi = displaymetrics.densityDpi;
        float xdpi = displaymetrics.xdpi;
        float ydpi = displaymetrics.ydpi;

        Log.i(TAG, "widthPixels  = " + widthPixels);
        Log.i(TAG, "heightPixels = " + heightPixels);
        Log.i(TAG, "densityDpi   = " + densityDpi);
        Log.i(TAG, "xdpi         = " + xdpi);
        Log.i(TAG, "ydpi         = " + ydpi);

//Get Screen Height, Width
        int screenHeight = primaryDisplay.getHeight();
        int screenWidth = primaryDisplay.getWidth();
        Log.i(TAG, "screenHeight = " + screenHeight);
        Log.i(TAG, "screenWidth  = " + screenWidth);

        //Get Orientation
        int screenOrientation = getResources().getConfiguration().orientation;
        Log.i(TAG, "orientation  = " + screenOrientation);
    }

    /**
     * Returns null, so this fragment declares no database helper.
     */
    @Override
    public Object databaseHelper(Context context) {
        return null;
    }

    /**
     * Returns null, so this fragment adds no drawer menu entries.
     */
    @Override
    public List<DrawerItem> drawerMenus(Context context) {
        return null;
    }

    /**
     * Title shown for this fragment.
     */
    @Override
    protected String setFragmentTitle() {
        return "Training";
    }
}
