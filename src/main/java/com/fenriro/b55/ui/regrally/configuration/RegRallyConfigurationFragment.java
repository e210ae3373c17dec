/*
 * Lets the user edit a regularity rally of up to 20 timed children, as splits or as stages, and
 * send it to the watch over Bluetooth. The rally comes from the saved state or the fragment
 * arguments, or is created empty. In stage mode, a fresh screen turns each child's own time into a
 * running total, so in both modes the children hold running totals that the list, the add button
 * and updateChild keep in step. Synchronizing checks the times, then asks the bound
 * BluetoothService to write them in packets of four children. The broadcast receiver counts write
 * confirmations and, once all have arrived, hands the configuration to WatchService. The receiver
 * and the service binding exist only between onResume and onPause.
 */
package com.fenriro.b55.ui.regrally.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenriro.b55.R;
import com.fenriro.b55.bluetooth.BluetoothService;
import com.fenriro.b55.bluetooth.BluetoothServiceConnection;
import com.fenriro.b55.bluetooth.CharFenriroExtended;
import com.fenriro.b55.bluetooth.ServiceWriter;
import com.fenriro.b55.entities.ActiveMenu;
import com.fenriro.b55.entities.CommandWrite;
import com.fenriro.b55.entities.RegRally;
import com.fenriro.b55.entities.RegRallyChild;
import com.fenriro.b55.services.WatchService;
import com.fenriro.b55.ui.DashboardActivity;
import com.fenriro.b55.ui.dialogs.SimpleDialogFragment;
import com.fenriro.b55.ui.elements.HMSDialogFragment;
import com.fenriro.b55.ui.elements.SegmentedGroup;
import com.fenriro.b55.ui.elements.SynchronizeButton;
import com.fenriro.b55.utils.Constants;
import com.fenriro.b55.utils.Utils;

import java.util.Arrays;

public class RegRallyConfigurationFragment extends Fragment
{

    //region PRIVATE FIELDS
    private RegRally regRally;

    /**
     * Animates over overlayLayout from the moment the packets are requested until every packet is
     * confirmed or the screen pauses.
     */
    private SynchronizeButton synchronizeButton;
    private FrameLayout overlayLayout;

    private SegmentedGroup typeSegmentedGroup;

    private TextView typeTextView;

    /**
     * Receives the whole rally each time updateView runs.
     */
    private RegRallyConfigurationAdapter regRallyConfigAdapter;

    private Button resetButton;

    private BluetoothServiceConnection bluetoothServiceConnection;

    /**
     * True while packets wait for confirmation; a synchronize press during that time still runs
     * the checks but sends nothing.
     */
    private boolean isWriting = false;
    /**
     * Counts the packets requested in the current synchronization, while nbPacketSuccessfullySent
     * counts the confirmations received; the receiver ends the write when the two match, and both
     * go back to zero then and in onPause.
     */
    private int nbPacketSent = 0;
    private int nbPacketSuccessfullySent = 0;
    //endregion

    //region EVENT LISTENERS
    private final RadioGroup.OnCheckedChangeListener onTypeCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            // Switching to split mode is refused when the last child's target time (ms) exceeds
            // 359999 s, the same bound the time dialog uses as its maximum. The last child holds the
            // largest time because stored times add up from child to child.
            if (checkedId == R.id.regrallyconf_button_split && regRally.getChilds().size() > 0 && regRally.getChilds().get(regRally.getChilds().size()-1).getTargetTime() > 359999000L)
            {
                final SimpleDialogFragment errorDialog = SimpleDialogFragment.newInstance(R.string.regrally_set_splits_switcherror_title, R.string.regrally_set_splits_switcherror_message);
                errorDialog.setPositiveButton(getString(R.string.general_ok), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        errorDialog.dismiss();
                    }
                });
                errorDialog.show(getActivity().getSupportFragmentManager(), null);

                // Puts the control back on stages so the shown choice matches the rally, which is
                // left unchanged.
                typeSegmentedGroup.check(R.id.regrallyconf_button_stage);

                return;
            }

            // No time is rewritten here: in both modes the children already hold running totals,
            // so only the flag changes.
            regRally.setSplit(checkedId == R.id.regrallyconf_button_split);

            updateView();
            enableSynchronizeButton(true);
        }
    };

    private final View.OnClickListener onSynchronizeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Splits may be equal but never earlier than the one before; with 10000 ms then 8000
            // ms, the check stops at i = 1 and nothing is sent.
            if (regRally.isSplit())
            {
                for (int i=1;i<regRally.getChilds().size();i++)
                {
                    if (regRally.getChilds().get(i).getTargetTime() < regRally.getChilds().get(i-1).getTargetTime())
                    {
                        final SimpleDialogFragment errorDialog = SimpleDialogFragment.newInstance(R.string.regrally_set_splits_error_title, R.string.regrally_set_splits_error_message);
                        errorDialog.setPositiveButton(getString(R.string.general_ok), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.show(getActivity().getSupportFragmentManager(), null);

                        return;
                    }
                }
            }
            else
            {
                // In stage mode, each child's configured time must be above zero, otherwise a
                // dialog is shown and nothing is sent.
                for (int i=0;i<regRally.getChilds().size();i++)
                {
                    if (regRally.getConfigurationTargetTime(i) <= 0)
                    {
                        final SimpleDialogFragment errorDialog = SimpleDialogFragment.newInstance(R.string.regrally_set_stages_error_title, R.string.regrally_set_stages_error_message);
                        errorDialog.setPositiveButton(getString(R.string.general_ok), new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                errorDialog.dismiss();
                            }
                        });
                        errorDialog.show(getActivity().getSupportFragmentManager(), null);

                        return;
                    }
                }
            }

            if (!isWriting)
            {
                if (regRally.getChilds().size() > 0)
                {
                    // Each packet starts at child i and covers the range i to i+4, so 9 children
                    // give packets at 0, 4 and 8, and nbPacketSent reaches 3; with the limit of 20
                    // children, at most 5 packets go out.
                    for (int i=0;i<regRally.getChilds().size();i+=4)
                    {
                        //Envoi des donnés par paquets
                        nbPacketSent++;
                        byte[] data = ServiceWriter.getDataForRegRallyConfigurationCommand(regRally, i, i+4);
                        isWriting = bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_REGRALLY_CONFIG, data));
                    }
                }
                else
                {
                    ++nbPacketSent;
                    //Envoi le packet en entier si il n'y a pas de données
                    byte[] data = new byte[20];
                    // An empty rally is still written, as a single 20-byte packet of 0xFF that the
                    // receiver counts like any other.
                    Arrays.fill(data, (byte)0xFF);
                    isWriting = bluetoothServiceConnection.getBluetoothService().requestCommand(new CommandWrite(CharFenriroExtended.FENRIRO_REGRALLY_CONFIG, data));
                }

                // If the request fails, the packet count is dropped, the user is told, and a new
                // connection is started; the synchronize button keeps its state, so the press can
                // be repeated.
                if (isWriting)
                {
                    synchronizeButton.startAnimation(overlayLayout);
                }
                else
                {
                    nbPacketSent = 0;
                    Utils.displayConnectionErrorMessage(getActivity());
                    bluetoothServiceConnection.startConnection();
                }
            }
        }
    };

    private final BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each confirmation adds one, and only the one that brings the count up to
            // nbPacketSent ends the write, so one confirmation is expected per requested packet.
            if (intent.getBooleanExtra(BluetoothService.EXTRA_WRITED, false))
            {
                ++nbPacketSuccessfullySent;
                if (nbPacketSuccessfullySent == nbPacketSent)
                {
                    nbPacketSent = 0;
                    nbPacketSuccessfullySent = 0;
                    isWriting = false;
                    synchronizeButton.stopAnimation(overlayLayout);
                    // Stored as the watch now reports it: not started, each stage with its own target.
                    RegRally configuredRegRally = new RegRally();
                    configuredRegRally.setSplit(regRally.isSplit());
                    for (int i=0;i<regRally.getChilds().size();i++)
                    {
                        RegRallyChild child = new RegRallyChild();
                        child.setTargetTime(regRally.getConfigurationTargetTime(i));
                        configuredRegRally.addChild(child);
                    }
                    // Hands the rebuilt rally to WatchService under index 0.
                    WatchService.getInstance(getActivity()).updateOrCreateRegRally(0, configuredRegRally);
                }
            }
            else if (intent.getAction().equals(BluetoothService.ACTION_ACTIVEMENU))
            {
                // Reached for the ACTION_ACTIVEMENU broadcast, which carries the watch's active
                // menu as a serializable extra.
                ActiveMenu activeMenu = (ActiveMenu) intent.getSerializableExtra(BluetoothService.EXTRA_ACTIVEMENU);

                if (activeMenu.isRegRallyActive())
                {
                    // When the watch reports a running regularity rally, the stored rallies are
                    // cleared and the dashboard is brought back; FLAG_ACTIVITY_CLEAR_TOP closes
                    // the screens above it if it is already in the task.
                    WatchService.getInstance(getActivity()).clearRegRallies();

                    Intent dashboardIntent = new Intent(getActivity(), DashboardActivity.class);
                    dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(dashboardIntent);
                }
            }
        }
    };
    //endregion

    //region OVERRIDE METHODS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_regrally_configuration, container, false);

        // Created here but bound only in onResume, so the fragment has no service until it is
        // resumed.
        bluetoothServiceConnection = new BluetoothServiceConnection(getActivity(), null);

        //Récupération du rally sur lequel s'est cliqué par l'utilisateur
        Bundle extra = getArguments();
        if (extra != null)
        {
            regRally = (RegRally) extra.getSerializable(Constants.EXTRA_REGRALLY);
        }
        // A recreated screen takes back the rally it was configuring, also one it made itself
        if (savedInstanceState != null)
        {
            // Read after the arguments, so the saved rally takes precedence over them.
            regRally = (RegRally) savedInstanceState.getSerializable(Constants.EXTRA_REGRALLY);
        }

        //Si aucun rally n'est renseigné en paramètre, on en créer un nouveau
        if (regRally == null)
        {
            regRally = new RegRally();
        }
        else if (!regRally.isSplit() && savedInstanceState == null)
        {
            // The watch reports each stage's own target; this screen keeps times that add up
            // (a recreated screen gets back the rally it already converted).
            for (int i=1;i<regRally.getChilds().size();i++)
            {
                // The loop runs forward, so each child adds a total that is already summed: stages
                // of 10000, 15000 and 15000 ms become 10000, 25000 and 40000.
                regRally.getChilds().get(i).setTargetTime(regRally.getChilds().get(i).getTargetTime() + regRally.getChilds().get(i-1).getTargetTime());
            }
        }

        synchronizeButton = (SynchronizeButton) view.findViewById(R.id.button_synchronization);
        synchronizeButton.setOnClickListener(onSynchronizeClickListener);
        overlayLayout = (FrameLayout) view.findViewById(R.id.layout_overlay);
        typeSegmentedGroup = (SegmentedGroup) view.findViewById(R.id.regrallyconf_segmentedgroup_type);
        typeTextView = (TextView) view.findViewById(R.id.regrallyconf_textview_type);
        ImageView addImageView = (ImageView) view.findViewById(R.id.regrallyconf_imageview_add);
        resetButton = (Button) view.findViewById(R.id.regrallyconf_button_reset);
        ListView listView = (ListView) view.findViewById(android.R.id.list);

        // The button is checked before the listener is attached, so setting the first state
        // neither runs the split check nor enables the synchronize button.
        typeSegmentedGroup.check(regRally.isSplit() ? R.id.regrallyconf_button_split : R.id.regrallyconf_button_stage);
        typeSegmentedGroup.setOnCheckedChangeListener(onTypeCheckedChangeListener);

        addImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Twenty children is the limit; at that size the add button only shows a dialog.
                if (regRally.getChilds().size() == 20)
                {
                    final SimpleDialogFragment errorDialog = SimpleDialogFragment.newInstance(R.string.regrally_set_maximum_title, R.string.regrally_set_maximum_message);
                    errorDialog.setPositiveButton(getString(R.string.general_ok), new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            errorDialog.dismiss();
                        }
                    });
                    errorDialog.show(getActivity().getSupportFragmentManager(), null);
                }
                else
                {
                    // A new child sits one second after the last total, for example 26000 ms after
                    // a last child of 25000 ms, so splits keep increasing and a new stage lasts
                    // one second; the first child gets 1000 ms.
                    long targetTime = 1000L;
                    if (regRally.getChilds().size() > 0)
                    {
                        targetTime += regRally.getChilds().get(regRally.getChilds().size()-1).getTargetTime();
                    }

                    RegRallyChild child = new RegRallyChild();
                    child.setTargetTime(targetTime);

                    regRally.addChild(child);

                    updateView();
                    enableSynchronizeButton(true);
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final SimpleDialogFragment resetDialog = SimpleDialogFragment.newInstance(getString(regRally.isSplit() ? R.string.regrally_set_resetsplits_title : R.string.regrally_set_resetstages_title), getString(regRally.isSplit() ? R.string.regrally_set_resetsplits_message : R.string.regrally_set_resetstages_message));
                resetDialog.setPositiveButton(getString(R.string.general_ok), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Removing every child also enables the synchronize button, so the empty
                        // rally can be sent as the 0xFF packet.
                        regRally.clearChilds();
                        updateView();
                        enableSynchronizeButton(true);
                        resetDialog.dismiss();
                    }
                });
                resetDialog.setNegativeButton(getString(R.string.general_cancel), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        resetDialog.dismiss();
                    }
                });

                resetDialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        regRallyConfigAdapter = new RegRallyConfigurationAdapter(getActivity(), R.layout.listitem_regrallyconf);
        listView.setAdapter(regRallyConfigAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                // The dialog opens on the configured time in whole seconds, the milliseconds
                // divided by 1000 and rounded down.
                long time = regRally.getConfigurationTargetTime(position);

                // In split mode, the lowest allowed value is one whole second after the previous
                // split, so a previous split of 25500 ms gives 26 s; stages and the first split
                // start at 1 s.
                long min = regRally.isSplit() && position > 0 ? (regRally.getChilds().get(position-1).getTargetTime()/1000L)+1 : 1;
                // 359999 s is 99 h 59 min 59 s, the same ceiling that is checked when switching to
                // split mode.
                long max = 359999;

                final HMSDialogFragment hmsDialog = HMSDialogFragment.newInstance(position, time/1000L, min, max);
                hmsDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "regrally_child");
            }
        });

        // Fills the labels and the list once before the view is shown.
        updateView();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered here and removed in onPause, so broadcasts reach the fragment only while it
        // is in front.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothService.ACTION_ACTIVEMENU);
        filter.addAction(BluetoothService.ACTION_REGRALLY_CONFIG);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bluetoothBroadcastReceiver, filter);

        // BIND_AUTO_CREATE creates the service if it is not running; the matching unbind in
        // onPause makes each resume bind exactly once.
        getActivity().bindService(new Intent(getActivity(), BluetoothService.class), bluetoothServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The rally is saved in its running-total form, which is why onCreateView skips the stage
        // conversion when savedInstanceState is present.
        outState.putSerializable(Constants.EXTRA_REGRALLY, regRally);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Undoes the bind and the registration from onResume, which must stay paired with them.
        getActivity().unbindService(bluetoothServiceConnection);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bluetoothBroadcastReceiver);
        // A write confirmation that comes while the receiver is off is never seen, so a pending
        // write is not waited for any longer.
        isWriting = false;
        synchronizeButton.stopAnimation(overlayLayout);
        nbPacketSent = 0;
        nbPacketSuccessfullySent = 0;
    }
    //endregion

    //region PRIVATE METHODS
    private void updateView()
    {
        // Sets the labels for the current mode and hands the rally to the adapter; every edit in
        // this fragment calls this after changing regRally.
        typeTextView.setText(regRally.isSplit() ? R.string.regrally_split : R.string.regrally_stage);
        resetButton.setText(regRally.isSplit() ? R.string.regrally_set_resetsplits : R.string.regrally_set_resetstages);

        regRallyConfigAdapter.updateItem(regRally);
    }

    //Mets à jour le split de rang index
    public void updateChild(int index, long stageTargetTime)
    {
        // In stage mode, the given value is one stage's own length, turned into a running total
        // here; every later total then moves by the same amount, so its own length stays the same.
        // Example: totals 10000, 25000 and 40000 with updateChild(1, 5000) give 15000 for child 1
        // and a difference of 10000, so child 2 becomes 30000 and still lasts 15000. In split
        // mode, the value is stored as given.
        if (!regRally.isSplit())
        {
            //Mise à jour du temps du split
            if (regRally.getChilds().size() > 0 && index > 0)
            {
                stageTargetTime += regRally.getChilds().get(index-1).getTargetTime();
            }

            //Écart entre l'ancien et le nouveau temps cible de l'étape modifiée
            long targetTimeDifference = regRally.getChilds().get(index).getTargetTime() - stageTargetTime;

            //Diminution des temps cibles des étapes suivant
            for (int i=index+1;i<regRally.getChilds().size();i++)
            {
                // Subtracting the difference moves the later totals down when the stage got
                // shorter and up when it got longer.
                regRally.getChilds().get(i).setTargetTime(regRally.getChilds().get(i).getTargetTime() - targetTimeDifference);
            }
        }

        regRally.getChilds().get(index).setTargetTime(stageTargetTime);

        // Any change to a time enables the synchronize button.
        updateView();
        enableSynchronizeButton(true);
    }

    private void enableSynchronizeButton(boolean enable)
    {
        // Every call in this fragment passes true, so edits only ever enable the button.
        synchronizeButton.setEnabled(enable);
    }
    //endregion

}
