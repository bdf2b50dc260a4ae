/*
 * Builds and shows the AlertDialogs MainActivity uses: BBS error, thread choice, license,
 * settings, encode options, encode stop and BBS thread input. Each one inflates a layout, keeps
 * its widgets in fields of the shared Gui object, and reads or writes values through Preference.
 * Button handlers then call back into the activity to start or stop encoding, switch BBS threads,
 * toggle Bluetooth or restart. The encode and BBS input dialogs are built once and cached on Gui,
 * so later calls only reshow them with their earlier widget state.
 */
package net.dorlelio.android.pecaenc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import net.dorlelio.android.pecaenc.bbs.BbsModel;
import net.dorlelio.android.pecaenc.media.EncodeType;

/**
 * 子ダイアログの表示処理
 *
 */
public class Dialog {

	/**
	 * The owning activity; pref and gui below are fetched from it once in the constructor, so they
	 * must already exist when a Dialog is created.
	 */
	private MainActivity activity;
	private Preference pref;
	private Gui gui;
	
	/**
	 * コンストラクタ
	 * @param activity
	 */
	public Dialog(MainActivity activity) {
		this.activity = activity;
		this.pref = activity.getPreference();
		this.gui = activity.getGui();
	}
	
	/**
	 * BBSのエラー表示ダイアログ
	 */
	void showBbsErrorDialog() {
		LayoutInflater inf = LayoutInflater.from(activity);
		View bbsView = inf.inflate(R.layout.bbs_notice_dialog,
				gui.getViewGroup(R.id.layout_bbs_notice_root));
		new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("エラー")
			.setView(bbsView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}

	/**
	 * 次スレ選択ダイアログの表示
	 */
	void showBbsNextThreadDialog(final String[] ids, String[] subjects) {
		// ids and subjects are parallel arrays: the row tapped at index i shows subjects[i] and
		// passes ids[i] to the BBS, so both must have the same length and order.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("スレ選択");
		builder.setItems(subjects, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int i) {
				activity.getBbs().next(ids[i]);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * ライセンスダイアログ
	 */
	void showLicenseDialog() {
		LayoutInflater inf = LayoutInflater.from(activity);
		View licenseView = inf.inflate(R.layout.about,
				gui.getViewGroup(R.id.layout_about_root));
		// The link views are stored on Gui as well as linkified here, so Gui keeps the views of
		// the latest license dialog shown.
		gui.linkMyTextView = gui.getTextView(licenseView, R.id.myCodeTextView6);
		gui.linkJavaCVTextView = gui.getTextView(licenseView, R.id.javacvCodeTextView4);
		Linkify.addLinks(gui.linkMyTextView, Linkify.ALL);
		Linkify.addLinks(gui.linkJavaCVTextView, Linkify.ALL);
		
		gui.licenseDialog = new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(activity.resourceIDToString(R.string.about_license))
			.setView(licenseView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}

	/**
	 * 設定ダイアログの表示
	 * @param ip
	 */
	void showSettingDialog(String ip) {
		final String streamingServer = pref.loadStreamingServer();
		final boolean useTts = pref.loadUseTts();
		final boolean useBluetooth = pref.loadUseBluetooth();
		
		LayoutInflater inf = LayoutInflater.from(activity);
		View peercastView = inf.inflate(R.layout.setting_dialog,
				gui.getViewGroup(R.id.layout_peercast_root));
		gui.streamingServerEditText = gui.getEditText(peercastView, R.id.streamingServerEditText1);
		gui.useTtsCheckBox = gui.getCheckBox(peercastView, R.id.useTtsCheckBox1);
		gui.useBluetoothCheckBox = gui.getCheckBox(peercastView, R.id.useBluetoothCheckBox);
		gui.landscapeButton = gui.getButton(peercastView, R.id.landscapeButton2);
		gui.portraitButton = gui.getButton(peercastView, R.id.portraitButton1);
		gui.streamingServerEditText.setText(streamingServer);
		gui.useTtsCheckBox.setChecked(useTts);
		gui.useBluetoothCheckBox.setChecked(useBluetooth);
		// While an encode is running, orientation cannot change, because both buttons restart the
		// activity.
		if (activity.getPreference().loadEncodeState()) {
			gui.landscapeButton.setEnabled(false);
			gui.portraitButton.setEnabled(false);
		} else {
			gui.landscapeButton.setEnabled(true);
			gui.portraitButton.setEnabled(true);
			gui.landscapeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves and restarts only when the orientation actually changes; tapping the
					// current one does nothing.
					if (pref.loadOrientationPortrait()) {
						pref.saveOrientationPortrait(false);
						activity.restart();
					}
				}
			});
			gui.portraitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!pref.loadOrientationPortrait()) {
						pref.saveOrientationPortrait(true);
						activity.restart();
					}
				}
			});
		}

		gui.settingDialog = new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(activity.resourceIDToString(R.string.app_settings))
			.setView(peercastView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The dialog is hidden first and dismissed at the end of the worker thread, so
					// its widgets can still be read inside run.
					gui.settingDialog.hide();
					new Thread(new Runnable() {
						@Override
						public void run() {
							String remote = gui.streamingServerEditText.getText().toString();
							boolean tts = gui.useTtsCheckBox.isChecked();
							// Test speech plays only when TTS goes from off to on. The stored flag
							// is read before saveSetting below overwrites it, so this check must
							// stay ahead of the save.
							if (!pref.loadUseTts()) {
								if (tts) {
									activity.ttsTestSpeak();
								}
							}
							boolean bluetooth = gui.useBluetoothCheckBox.isChecked();
							if (bluetooth) {
								activity.bluetoothOn();
							} else {
								activity.bluetoothOff();
							}
							pref.saveUseBluetooth(bluetooth);
							pref.saveSetting(tts, remote);
							// The handler is told of the change only after both the Bluetooth flag
							// and the server and TTS settings are saved.
							activity.getMainHandlr().onSettingChanged();
							gui.settingDialog.dismiss();
						}
					}).start();
				}
			})
			.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}

	/**
	 * エンコード設定ダイアログの表示
	 */
	public void showEncodeDialog() {
		// Built only on the first call; later calls reshow the cached dialog, so spinner choices
		// and the play path carry over from last time.
		if (gui.encodeDialog == null) {
			LayoutInflater inf = LayoutInflater.from(activity);
			final View broadcastView = inf.inflate(R.layout.encode_dialog,
					gui.getViewGroup(R.id.layout_encode_root));
			gui.bitrateSpinner = gui.getSpinner(broadcastView, R.id.bitrateSpinner);
			gui.typeSpinner = gui.getSpinner(broadcastView, R.id.typeSpinner);
			gui.fpsSpinner = gui.getSpinner(broadcastView, R.id.fpsSpinner);
			gui.playpathEditText = gui.getEditText(broadcastView, R.id.playpathEditText);
			gui.playpathEditText.setText(pref.loadEncodePlayPath());
			gui.playpathEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				}
			});

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
					android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// One entry per index of EncodeType.landscapeCamera; the label for index i depends on
			// the current orientation, while getBitrate(i) gives the value stored on selection.
			for (int i = 0; i < EncodeType.landscapeCamera.length; i++) {
				adapter.add(EncodeType.getString(activity.isPortrait(), i));
			}
			gui.bitrateSpinner.setAdapter(adapter);
			gui.bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long arg3) {
					pref.saveEncodeTypeNum(i);
					pref.saveEncodeBitrate(EncodeType.getBitrate(i));
				}
			});
			int bitrate = pref.loadEncodeBitrate();
			// Selects the first index whose bitrate equals the saved one; if none matches, the
			// spinner keeps its first entry.
			for (int i = 0; i < EncodeType.landscapeCamera.length; i++) {
				if (bitrate == EncodeType.getBitrate(i)) {
					gui.bitrateSpinner.setSelection(i);
					break;
				}
			}

			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity,
					android.R.layout.simple_spinner_item);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			adapter2.add("wmv/http");
			adapter2.add("flv/rtmp");
			gui.typeSpinner.setAdapter(adapter2);
			gui.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long arg3) {
					// Index 0 stores "asf" and hides the play path row; index 1 stores "flv" and
					// shows it, since only that format uses a play path.
					if (i == 0) {
						pref.saveEncodeFormat("asf");
						gui.setVisibility(gui.getViewGroup(broadcastView, R.id.playpathLinearLayout), false);
					} else {
						pref.saveEncodeFormat("flv");
						gui.setVisibility(gui.getViewGroup(broadcastView, R.id.playpathLinearLayout), true);
					}
				}
			});
			// Any saved format other than "flv" leaves the spinner on its first entry, "wmv/http",
			// with the play path hidden.
			if (pref.loadEncodeFormat().equals("flv")) {
				gui.typeSpinner.setSelection(1);
				gui.setVisibility(gui.getViewGroup(broadcastView, R.id.playpathLinearLayout), true);
			} else {
				gui.setVisibility(gui.getViewGroup(broadcastView, R.id.playpathLinearLayout), false);
			}

			ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(activity,
					android.R.layout.simple_spinner_item);
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Seven entries: index 0 is "1" and index i is i*5, giving 1, 5, 10, 15, 20, 25, 30;
			// the listener below uses the same mapping.
			for (int i = 0; i < 7; i++) {
				if (i == 0) {
					adapter3.add("1");
				} else {
					adapter3.add(String.valueOf(i * 5));
				}
			}
			gui.fpsSpinner.setAdapter(adapter3);
			gui.fpsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long arg3) {
					if (i == 0) {
						pref.saveEncodeFps(1);
					} else {
						pref.saveEncodeFps(i * 5);
					}
				}
			});
			int fps = pref.loadEncodeFps();
			// Maps a saved fps back to its index. For example, 15 matches at i=3, and 0 selects
			// index 0. A saved 1, or any value that is not a multiple of 5 up to 30, matches
			// nothing and leaves the default first entry.
			for (int i = 1; i < 7; i++) {
				if (fps == 0) {
					gui.fpsSpinner.setSelection(0);
					break;
				}
				if (fps == i*5) {
					gui.fpsSpinner.setSelection(i);
					break;
				}
			}

			gui.encodeDialog = new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Encode")
					.setView(broadcastView)
					.setPositiveButton("Encode", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							pref.saveEncodePlayPath(gui.playpathEditText.getText().toString());
							// A retry count of 10 is stored before encoding starts; the stop
							// dialog sets it to 0.
							pref.saveEncodeRetry(10);
							activity.startEncode();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
			gui.encodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Saves the play path again on every dismiss, so text typed before Cancel is
					// kept too, and re-enables the broadcast menu unless an encode is running.
					pref.saveEncodePlayPath(gui.playpathEditText.getText().toString());
					if (!pref.loadEncodeState()) {
						activity.broadcastMenuEnable(true);
					}
				}
			});
		}
		else {
			gui.encodeDialog.show();
		}
	}
	
	/**
	 * 放送停止ダイアログの表示
	 */
	void showStopEncodeDialog() {
		new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(activity.getGui().resource2msg(R.string.encode_stop_msg))
			.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The retry count is set to 0 before stopEncode is called.
					pref.saveEncodeRetry(0);
					activity.stopEncode();
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel re-enables the encode button, since stopping no longer follows.
					gui.encodeButton.setEnabled(true);
				}
			}).show();
	}

	/**
	 * BBSスレURL入力ダイアログの表示
	 * @param url
	 */
	void showBBSInputDialog(String url) {
		// A cached dialog only gets the new URL; the auto-reload checkbox keeps its last state.
		if (gui.bbsInputDialog != null) {
			gui.bbsUrlEditText.setText(url);
			gui.bbsInputDialog.show();
		}
		else {
			LayoutInflater inf = LayoutInflater.from(activity);
			View bbsView = inf.inflate(R.layout.bbs_dialog,
					gui.getViewGroup(R.id.layout_bbs_root));
			gui.bbsUrlEditText = gui.getEditText(bbsView, R.id.bbsUrlEditText);
			gui.bbsAutoReloadCheckBox = gui.getCheckBox(bbsView, R.id.bbsAutoReloadCheckBox);
			gui.bbsUrlEditText.setText(url);
			gui.bbsInputDialog = new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("スレッドの設定")
				.setView(bbsView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						gui.bbsInputDialog.hide();
						new Thread(new Runnable() {
							@Override
							public void run() {
								String url =  gui.bbsUrlEditText.getText().toString();
								boolean checked = gui.bbsAutoReloadCheckBox.isChecked();
								// The current BBS is stopped before a new BbsModel is created from
								// the typed URL and the auto-reload flag, then it replaces the old
								// one on the activity and is started.
								activity.getBbs().stop();
								BbsModel bbs = new BbsModel(activity.getBbsHandlr(), url, checked);
								activity.setBbs(bbs);
								bbs.start();
							}
						}).start();
					}
				}).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Hidden rather than dismissed, so the cached dialog can be shown again by
						// the branch above.
						gui.bbsInputDialog.hide();
					}
				}).show();
		}
	}
}
