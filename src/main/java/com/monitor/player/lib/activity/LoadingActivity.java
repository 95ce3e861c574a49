package com.monitor.player.lib.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.monitor.player.lib.viewmodel.ChannelListViewModel;
import com.monitor.player.lib.viewmodel.ViewModelOwner;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.io.uniplugin_lecheng.R;
import uni.dcloud.io.uniplugin_lecheng.business.entity.ChannelInfo;

/**
 * Started by LeChengModule.show: logs in and loads the channel list, then opens the player on the
 * channel of DEVICEID, or closes with a toast when the list has no such channel.
 */
public class LoadingActivity extends AppCompatActivity {
    private static final String EXTRA_DEVICE_ID = "DEVICEID";
    private static final String EXTRA_PHONE_NUMBER = "PHONENUMBER";
    private static final String EXTRA_ALL_DEVICE_ID = "ALLDEVICEID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        Intent intent = getIntent();
        final String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
        List<String> deviceIds = intent.getStringArrayListExtra(EXTRA_ALL_DEVICE_ID);
        // Without ALLDEVICEID only DEVICEID's device is queried, so only its channels can be
        // matched below.
        if (deviceIds == null) {
            deviceIds = new ArrayList<>();
            deviceIds.add(deviceId);
        }

        // The model lives in ViewModelOwner's store, where PlayControllerView's add-cell dialog
        // reads the same list later.
        ChannelListViewModel viewModel = new ViewModelProvider(ViewModelOwner.getInstance(), new ViewModelProvider.NewInstanceFactory()).get(ChannelListViewModel.class);
        viewModel.setPhoneNumber(intent.getStringExtra(EXTRA_PHONE_NUMBER));
        viewModel.setDeviceIdList(deviceIds);
        // Dropping the previous list makes getChannelList start a fresh load with these settings.
        viewModel.clearChannelsLiveData();
        viewModel.getChannelList().observe(this, new Observer<List<ChannelInfo>>() {
            @Override
            public void onChanged(@Nullable List<ChannelInfo> channels) {
                // Null means no result has been posted yet. After finish() a later value must not
                // start the player a second time or show the toast.
                if (channels == null || isFinishing()) {
                    return;
                }
                // DEVICEID must be present. The first channel of that device is played, whatever
                // its channel number.
                for (ChannelInfo channel : channels) {
                    if (deviceId.equals(channel.getDeviceCode())) {
                        MonitorMainActivity.play(LoadingActivity.this, channel.getUuid());
                        finish();
                        return;
                    }
                }
                // A failed login also ends here, as it posts an empty list.
                showNoDevice();
            }
        });
    }

    /**
     * Only reached when no loaded channel belongs to DEVICEID, including an empty list.
     */
    private void showNoDevice() {
        Toast.makeText(this, R.string.loading_no_device, Toast.LENGTH_LONG).show();
        finish();
    }
}
