/*
 * Shows the watch's general settings (tilt, light duration, display, night mode, hand parking,
 * sport or pilot mode), the firmware and app versions, a CSV separator choice and links to the
 * sync, tone, upgrade, user guide and privacy screens. The host pushes state in through
 * setConnectionStatus, setActiveMenu and setGeneralSettings. A tap on a watch control copies every
 * control into gsWriting and hands it to the host through
 * NavigationDrawerCallbacks.onGeneralSettingsChanged. The tapped control is reset when the host
 * refuses, a watch menu is active or the watch is disconnected. The CSV choice goes straight to
 * shared preferences, and setUp must run before configuration changes or menu items reach the
 * drawer toggle.
 */
package com.fenriro.b55.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.GeneralSettings;
import com.fenriro.b55.ui.elements.SegmentedGroup;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;
import com.crashlytics.android.Crashlytics;

public class SettingsFragment extends Fragment {

    /**
     * Opened in onCreate; holds the CSV separator flag that onCreateView reads and
     * onAppSettingsClickListener writes.
     */
    private SharedPreferences sharedPreferences;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Assigned in setUp and used by the toggle's slide callback to reorder children.
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Filled by setGeneralSettings with both firmware versions and the memory zone label.
     */
    private TextView watchVersionTextView;

    /**
     * A default instance is used until the host calls setActiveMenu. Its hand position flag gates
     * the sync screen, and its general settings flag gates the tone screen and every control
     * write.
     */
    private ActiveMenu activeMenu = new ActiveMenu();

    /**
     * Updated only by setConnectionStatus; while false, each watch control tap is undone and a
     * reconnection is started.
     */
    private boolean isConnected = false;

    /**
     * Replaced by setGeneralSettings, which keeps the passed object itself, and overwritten from
     * the controls by writeSettingsToWatch before each send.
     */
    private GeneralSettings gsWriting = new GeneralSettings();

    // Views
    private SwitchCompat tiltSwitchCompat;
    /**
     * Kept as fields because writeSettingsToWatch reads them and setGeneralSettings sets them; the
     * other views stay local to onCreateView.
     */
    private RadioButton lightShortRadioButton;
    private RadioButton lightMediumRadioButton;
    private RadioButton lightLongRadioButton;
    private SwitchCompat displaySwitchCompat;
    private SwitchCompat nightModeSwitchCompat;
    private SegmentedGroup handParkSegmentedGroup;
    private RadioButton handPark5MinRadioButton;
    private SegmentedGroup modeSegmentedGroup;
    private RadioButton modePilotRadioButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened here so the preferences exist before onCreateView reads the CSV flag from them.
        sharedPreferences = getActivity().getSharedPreferences(Constants.PREFS_FENRIRO, Context.MODE_PRIVATE);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed for onOptionsItemSelected to be called, which lets the drawer toggle handle the
        // home button.
        setHasOptionsMenu(true);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The container is not attached here because the fragment manager adds the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Init views
        TextView tvSynchronization = (TextView) rootView.findViewById(R.id.settings_textview_synchronisation);
        tiltSwitchCompat = (SwitchCompat) rootView.findViewById(R.id.settings_checkedtextview_tilt);
        lightShortRadioButton = (RadioButton) rootView.findViewById(R.id.settings_segmentedbutton_lightshort);
        lightMediumRadioButton = (RadioButton) rootView.findViewById(R.id.settings_segmentedbutton_lightmedium);
        lightLongRadioButton = (RadioButton) rootView.findViewById(R.id.settings_segmentedbutton_lightlong);
        displaySwitchCompat = (SwitchCompat) rootView.findViewById(R.id.settings_checkedtextview_display);
        nightModeSwitchCompat = (SwitchCompat) rootView.findViewById(R.id.settings_checkedtextview_nightmode);
        TextView tvTone = (TextView) rootView.findViewById(R.id.settings_textview_tone);
        handParkSegmentedGroup = (SegmentedGroup) rootView.findViewById(R.id.settings_segmentedgroup_handpark);
        RadioButton handDoublePressRadioButton = (RadioButton) rootView
                .findViewById(R.id.settings_segmentedbutton_handdoublepres);
        handPark5MinRadioButton = (RadioButton) rootView.findViewById(R.id.settings_segmentedbutton_hand5min);
        modeSegmentedGroup = (SegmentedGroup) rootView.findViewById(R.id.settings_segmentedgroup_mode);
        RadioButton modeSportRadioButton = (RadioButton) rootView.findViewById(R.id.settings_segmentedbutton_modesport);
        modePilotRadioButton = (RadioButton) rootView.findViewById(R.id.settings_segmentedbutton_modepilot);
        TextView tvWatchUpgrade = (TextView) rootView.findViewById(R.id.settings_textview_watchupdate);
        watchVersionTextView = (TextView) rootView.findViewById(R.id.settings_textview_watchversion);
        SegmentedGroup csvFormatSegmentedGroup = (SegmentedGroup) rootView
                .findViewById(R.id.settings_segmentedgroup_csvformat);
        RadioButton csvFormatCommaRadioButton = (RadioButton) rootView
                .findViewById(R.id.settings_segmentedbutton_csvformatcomma);
        RadioButton csvFormatSemicolonRadioButton = (RadioButton) rootView
                .findViewById(R.id.settings_segmentedbutton_csvformatsemicolon);
        TextView tvAppVersion = (TextView) rootView.findViewById(R.id.settings_textview_appversion);

        // Handle clicks
        tvSynchronization.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The sync screen opens only when connected and the hand position menu is not
                // active on the watch. Otherwise an error is shown or a reconnection starts.
                if (isConnected) {
                    if (!activeMenu.isHandPositionActive()) {
                        startActivity(new Intent(getActivity(), SynchronizationActivity.class));
                    } else {
                        Utils.displayActiveMenuErrorMessage(getActivity());
                    }
                } else {
                    handleNoConnection();
                }
            }
        });
        // All switches share one listener and all radio buttons another; either one sends the full
        // settings set, not just the tapped control.
        tiltSwitchCompat.setOnClickListener(onSwitchCompatClickListener);
        lightShortRadioButton.setOnClickListener(onRadioButtonClickListener);
        lightMediumRadioButton.setOnClickListener(onRadioButtonClickListener);
        lightLongRadioButton.setOnClickListener(onRadioButtonClickListener);
        displaySwitchCompat.setOnClickListener(onSwitchCompatClickListener);
        nightModeSwitchCompat.setOnClickListener(onSwitchCompatClickListener);
        tvTone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Gated by the general settings flag, unlike the sync screen, which checks the
                // hand position flag.
                if (isConnected) {
                    if (!activeMenu.isGeneralSettingsActive()) {
                        startActivity(new Intent(getActivity(), ToneActivity.class));
                    } else {
                        Utils.displayActiveMenuErrorMessage(getActivity());
                    }
                } else {
                    handleNoConnection();
                }
            }
        });
        handDoublePressRadioButton.setOnClickListener(onRadioButtonClickListener);
        handPark5MinRadioButton.setOnClickListener(onRadioButtonClickListener);
        modeSportRadioButton.setOnClickListener(onRadioButtonClickListener);
        modePilotRadioButton.setOnClickListener(onRadioButtonClickListener);
        tvWatchUpgrade.setOnClickListener(new View.OnClickListener() {

            // Casts the host to DashboardActivity, so this click fails under any other host;
            // checkUpgrade is passed true.
            @Override
            public void onClick(final View view) {
                ((DashboardActivity) getActivity()).checkUpgrade(true);
            }
        });
        rootView.findViewById(R.id.settings_textview_usermanual).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Resolves the user guide address from resources and hands it to whichever app
                // handles ACTION_VIEW.
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsFragment.this.getString(R.string
                                .menu_userguide_link))));
            }
        });

        // The preference defaults to true, so comma is selected until semicolon has been stored.
        csvFormatSegmentedGroup.check(
                sharedPreferences.getBoolean(Constants.PREFS_CSV_FORMAT_IS_COMMA, true)
                        ? R.id.settings_segmentedbutton_csvformatcomma
                        : R.id.settings_segmentedbutton_csvformatsemicolon);
        // Nothing is stored on display; only a click writes the preference.
        csvFormatCommaRadioButton.setOnClickListener(onAppSettingsClickListener);
        csvFormatSemicolonRadioButton.setOnClickListener(onAppSettingsClickListener);

        rootView.findViewById(R.id.settings_textview_privacy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsFragment.this.getString(R.string
                                .menu_privacy_link))));
            }
        });

        // Shown if the package lookup throws; the exception is logged to Crashlytics and the
        // screen still opens.
        String version = "0.0"; // in case it fails
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
        // The version name is the single argument of the menu_app_version format string.
        tvAppVersion.setText(
                String.format(getString(R.string.menu_app_version), version));

        return rootView;
    }

    /**
     * Shows the connection error, then asks the host's mBtServiceConnection to connect; both calls
     * rely on DashboardActivity being the host.
     */
    private void handleNoConnection() {
        Utils.displayConnectionErrorMessage(getActivity());

        ((DashboardActivity) getActivity()).mBtServiceConnection.startConnection();
    }

    /**
     * The switch has already flipped when onClick runs, so toggle() flips it back. Example: tilt
     * shown on, tapped off while disconnected, ends shown on again and a reconnection starts.
     */
    private final View.OnClickListener onSwitchCompatClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (isConnected) {
                if (!activeMenu.isGeneralSettingsActive()) {
                    // The new switch state is read into gsWriting before sending; on refusal only
                    // the view is flipped back.
                    if (!writeSettingsToWatch()) {
                        ((SwitchCompat) view).toggle();
                    }
                } else {
                    ((SwitchCompat) view).toggle();
                    Utils.displayActiveMenuErrorMessage(getActivity());
                }
            } else {
                ((SwitchCompat) view).toggle();
                handleNoConnection();
            }
        }
    };

    /**
     * The click has already checked the button and its group has unchecked the other ones, so the
     * controls are set again from gsWriting whenever the write is refused or not attempted.
     */
    private final View.OnClickListener onRadioButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (isConnected) {
                if (!activeMenu.isGeneralSettingsActive()) {
                    if (!writeSettingsToWatch()) {
                        setGeneralSettings(gsWriting);
                    }
                } else {
                    setGeneralSettings(gsWriting);
                    Utils.displayActiveMenuErrorMessage(getActivity());
                }
            } else {
                setGeneralSettings(gsWriting);
                handleNoConnection();
            }
        }
    };

    private final View.OnClickListener onAppSettingsClickListener = new View.OnClickListener() {

        public void onClick(final View view) {
            // Stores true for the comma button and false for semicolon; apply() writes
            // asynchronously without blocking the click.
            if (((RadioButton) view).isChecked()) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(Constants.PREFS_CSV_FORMAT_IS_COMMA, view.getId() ==
                        R.id.settings_segmentedbutton_csvformatcomma);
                editor.apply();
            }
        }
    };

    /**
     * Copies every control into gsWriting and returns the host's answer. If no light button is
     * checked, the previous light setting is kept.
     */
    private boolean writeSettingsToWatch() {
        // Update GS according to screen
        if (lightShortRadioButton.isChecked()) {
            gsWriting.setLightSetting(Constants.GS_LIGHT_SHORT);
        } else if (lightMediumRadioButton.isChecked()) {
            gsWriting.setLightSetting(Constants.GS_LIGHT_MEDIUM);
        } else if (lightLongRadioButton.isChecked()) {
            gsWriting.setLightSetting(Constants.GS_LIGHT_LONG);
        }
        gsWriting.setIsTiltOn(tiltSwitchCompat.isChecked());
        gsWriting.setIsDisplayOn(displaySwitchCompat.isChecked());
        gsWriting.setIsNightModeOn(nightModeSwitchCompat.isChecked());
        gsWriting.setIsHandPark5Min(handPark5MinRadioButton.isChecked());
        gsWriting.setIsPilotMode(modePilotRadioButton.isChecked());

        // Returns false without sending when no host is attached, before onAttach or after
        // onDetach, which makes the listeners undo the tap.
        return mCallbacks != null && mCallbacks.onGeneralSettingsChanged(gsWriting);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param drawerLayout The {@link android.support.v4.widget.DrawerLayout} containing this
     *                     fragment's UI.
     * @param container    The layout containing the content UI
     */
    public void setUp(@NonNull DrawerLayout drawerLayout, @NonNull final FrameLayout container) {
        mDrawerLayout = drawerLayout;

        // Set up the drawer.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The support action bar may be absent, so the home button is only enabled when it exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The two strings are the toggle's accessibility descriptions for the open and closed
        // states.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.general_settings_open,
                R.string.general_settings_close) {

            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Shifts the content by the drawer's visible width. With slideOffset 0.5 and a 600
                // px drawer, the container moves 300 px.
                container.setTranslationX(slideOffset * drawerView.getWidth());

                // Keeps the drawer drawn above the shifted content, and requestLayout applies the
                // new child order.
                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {

            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Replaces any listener already set on the drawer layout with the toggle.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // A host that is an Activity but lacks the interface fails the cast, which is rethrown
        // with a clearer message. A non-Activity context leaves mCallbacks null, so writes return
        // false.
        try {
            // Hosting activity must implement callbacks
            if (context instanceof Activity) {
                mCallbacks = (NavigationDrawerCallbacks) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so writeSettingsToWatch returns false instead of calling a detached host.
        mCallbacks = null;
    }

    /**
     * mDrawerToggle exists only after setUp, so this and onOptionsItemSelected need setUp to have
     * run.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toggle consumes the home item; every other item goes to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only stores the flag; the UI is not refreshed, and the next click reads it.
     */
    public void setConnectionStatus(final boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * Only stores the reference; later clicks read its flags.
     */
    public void setActiveMenu(@NonNull final ActiveMenu activeMenu) {
        this.activeMenu = activeMenu;
    }

    /**
     * A null argument is ignored, leaving gsWriting and the controls unchanged. setChecked and
     * check do not fire the click listeners, so this does not send a write back to the watch.
     */
    public void setGeneralSettings(final GeneralSettings gs) {
        if (gs != null) {
            gsWriting = gs;

            tiltSwitchCompat.setChecked(gs.getIsTiltOn());
            // Each light button is set on its own, so a value matching none of the three constants
            // leaves all three unchecked.
            lightShortRadioButton.setChecked(gs.getLightSetting() == Constants.GS_LIGHT_SHORT);
            lightMediumRadioButton.setChecked(gs.getLightSetting() == Constants.GS_LIGHT_MEDIUM);
            lightLongRadioButton.setChecked(gs.getLightSetting() == Constants.GS_LIGHT_LONG);
            displaySwitchCompat.setChecked(gs.getIsDisplayOn());
            nightModeSwitchCompat.setChecked(gs.getIsNightModeOn());
            // Each group checks exactly one of its two buttons from the boolean.
            handParkSegmentedGroup.check(gs.getIsHandPark5Min() ? R.id.settings_segmentedbutton_hand5min :
                    R.id.settings_segmentedbutton_handdoublepres);
            modeSegmentedGroup.check(gs.getIsPilotMode() ? R.id.settings_segmentedbutton_modepilot :
                    R.id.settings_segmentedbutton_modesport);

            // Any zone value other than 0x01 or 0x02 leaves the label empty.
            String zone = "";
            if (gs.getNextFirmwareMemoryZone() == 0x01) {
                zone = "MB2";
            } else if (gs.getNextFirmwareMemoryZone() == 0x02) {
                zone = "MB1";
            }

            // Each version is joined as unit then decimal, so unit 2 with decimal 5 shows "2.5";
            // menu_watch_version gets three arguments.
            watchVersionTextView.setText(
                    String.format(getString(R.string.menu_watch_version),
                            gs.getTiVersionUnit() + "." + gs.getTiVersionDecimal(),
                            gs.getNordicVersionUnit() + "." + gs.getNordicVersionDecimal(),
                            zone)
            );
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {

        /**
         * The result decides the fragment's reaction: false makes it undo the tapped control.
         */
        boolean onGeneralSettingsChanged(final GeneralSettings gs);
    }
}
