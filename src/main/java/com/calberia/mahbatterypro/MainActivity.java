/*
 * Shows the device's live battery readings on one screen and colours the screen by charge level
 * and theme. onCreate finds the views, reads the design capacity once through reflection, and
 * applies the stored text colours. onResume reloads the temperature unit, may start NotifService,
 * and registers mBatInfoReceiver for battery-changed broadcasts; onPause unregisters it. Each
 * broadcast runs the receiver's setters, and setbatPlugged must come before setbatLevel because it
 * sets battery_charging, which picks the icon set and the tint. The preferences file "MyPref"
 * holds temp_unit, app_theme and notif, which the menu dialogs and lifecycle methods share.
 */
package com.calberia.mahbatterypro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class MainActivity extends AppCompatActivity {

    /**
     * Root layout whose background setColor paints: white in the normal theme, the primary colour
     * in the dark theme.
     */
    RelativeLayout relativeLayoutSuper;
    /**
     * Labels found in onCreate. The receiver's setters fill all of them except textMah, which
     * setbatMah fills once; textTemperatura is also redrawn from the unit dialog.
     */
    TextView textNivel,textMah,textTemperatura,textVoltagem,textStatus,textFonte,textTecnologia,textVida,textCorrente;
    ImageView imageBattery;
    /**
     * Set by setbatPlugged on every broadcast: true for AC, USB or wireless, false otherwise.
     * setbatLevel and setColor read it, so until the first broadcast the discharging icons and
     * colours are used.
     */
    boolean battery_charging = false;
    Toolbar toolbar;
    /**
     * One of "C", "F" or "K"; onResume reloads it from preferences and the unit dialog sets it.
     * Any other value leaves the temperature label as it was.
     */
    String temp_unit = "C";
    /**
     * Last raw EXTRA_TEMPERATURE, in tenths of a degree Celsius. It is kept so the unit dialog can
     * redraw the label without waiting for the next broadcast; it is 0 before the first one.
     */
    int temperature;
    /**
     * Either "normal" or "dark"; read from preferences in onCreate and changed by the theme
     * dialog. setColor and setTextColor branch on it.
     */
    String app_theme = "normal";


    /**
     * The view lookups must come before setbatMah and setTextColor, since both write to those
     * views. The receiver is not registered here; onResume, which follows onCreate, does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Layout
        relativeLayoutSuper = findViewById(R.id.relativeLayoutSuper);

        //TextViews
        textNivel = findViewById(R.id.textNivel);
        textMah = findViewById(R.id.textMah);
        textTemperatura = findViewById(R.id.textTemperatura);
        textVoltagem = findViewById(R.id.textVoltagem);
        textStatus = findViewById(R.id.textStatus);
        textFonte = findViewById(R.id.textFonte);
        textTecnologia = findViewById(R.id.textTecnologia);
        textVida = findViewById(R.id.textVida);
        textCorrente = findViewById(R.id.textCurrent);

        //ImageView
        imageBattery = findViewById(R.id.imageBattery);

        // Read only once, because the design capacity does not change between battery broadcasts.
        setbatMah();


        // The theme defaults to "normal" when the key has never been written.
        SharedPreferences prefs = getSharedPreferences("MyPref",MODE_PRIVATE);
        app_theme = prefs.getString("app_theme", "normal");

        // Only the label colours are set here; the background, tint and bar colours wait for
        // setColor, which the first broadcast triggers through setbatLevel.
        setTextColor(app_theme);
    }

    /**
     * Loads the platform class com.android.internal.os.PowerProfile by name, builds it with this
     * activity as the Context, and calls getAveragePower("battery.capacity") through reflection.
     * Any failure (class not found, method blocked, a null or non-Double result) lands in the
     * catch and shows the not-supported text. On success the double is concatenated as is, so a
     * capacity of 3000 shows as "3000.0".
     */
    private void setbatMah() {

        double batteryCapacity;

        try {
            final Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(this);

            // Casting the Object result to double unboxes it through Double. A null or another
            // boxed type throws here and is handled by the catch below.
            batteryCapacity = (double) Class.forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", String.class)
                    .invoke(powerProfile, "battery.capacity");

            textMah.setText(getResources().getString(R.string.strMah)+" "+batteryCapacity);


        } catch (Exception e) {
            textMah.setText(getResources().getString(R.string.strMah)+" "+getResources().getString(R.string.strDispositivoNaoSuportado));
        }
    }

    /**
     * Receives ACTION_BATTERY_CHANGED while registered between onResume and onPause. That
     * broadcast is sticky, so each registration delivers the latest state at once and fills every
     * label without waiting for a change.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each missing extra reads as 0, which the mapping setters below treat as not
            // connected, or leave their label unchanged.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            // Stored in the field rather than a local so the unit dialog can call
            // setbatTemperature with the last reading.
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

            // Must run before setbatLevel: it sets battery_charging, which setbatLevel and
            // setColor use to choose the charging or discharging icon and colour.
            setbatPlugged(plugged);
            setbatLevel(level);
            setbatHealth(batteryHealth);
            setbatStatus(status);
            setbatTech(technology);
            // setbatTemperature belongs to the activity, not to this receiver, so the menu's unit
            // dialog can call it as well.
            setbatTemperature(temperature);
            setbatVoltage(voltage);
            // BATTERY_PROPERTY_CURRENT_NOW is read from the BatteryManager service, not from the
            // intent, and that property exists from API 21. Any exception is ignored, so the
            // current label keeps its previous text, or its layout text if no read has worked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {

                    BatteryManager mBatteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
                    int batCurrent = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                    setbatCurrent(batCurrent);

                } catch (Exception ignored) {
                }
            }
        }

        // The raw property value is shown with a "uA" suffix and no scaling or sign change.
        private void setbatCurrent(int mbatCurrent) {
            textCorrente.setText(getResources().getString(R.string.strCurrent)+" "+mbatCurrent+" uA");
        }

        // EXTRA_VOLTAGE is in millivolts, so dividing by 1000 gives volts and "0.000" keeps three
        // decimals: 4213 becomes "4.213 V". The pattern follows the default locale, as in
        // setbatTemperature.
        private void setbatVoltage(int voltage) {
            DecimalFormat decimalFormat = new DecimalFormat("0.000");
            Double mbatVoltage=(double)voltage/1000;

            String bat_voltage = decimalFormat.format(mbatVoltage);

            textVoltagem.setText(getResources().getString(R.string.strVoltagem)+" "+bat_voltage+" V");
        }

        // String concatenation turns a null technology into the text "null".
        private void setbatTech(String mbatTech) {
            textTecnologia.setText(getResources().getString(R.string.strTecnologia)+" "+mbatTech);
        }

        // Maps the five BatteryManager status codes to labels. A code outside them, including the
        // default 0, leaves textStatus unchanged.
        private void setbatStatus(int mstatus) {

            if (mstatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                textStatus.setText(getResources().getString(R.string.strStatusCarregando));

            } else if (mstatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                textStatus.setText(getResources().getString(R.string.strStatusDescarregando));

            } else if (mstatus == BatteryManager.BATTERY_STATUS_FULL) {
                textStatus.setText(getResources().getString(R.string.strStatusCarregado));

            } else if (mstatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                textStatus.setText(getResources().getString(R.string.strStatusNaoCarregando));

            } else if (mstatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                textStatus.setText(getResources().getString(R.string.strStatusDesconhecido));

            }
        }

        // Only the three exact plug constants count as charging. Any other value, including 0 when
        // unplugged or missing, shows the not-connected text and clears battery_charging.
        private void setbatPlugged(int mplugged) {
            if (mplugged == BatteryManager.BATTERY_PLUGGED_AC) {
                textFonte.setText(getResources().getString(R.string.strFonteCarregadorAC));
                battery_charging = true;

            } else if (mplugged == BatteryManager.BATTERY_PLUGGED_USB) {
                textFonte.setText(getResources().getString(R.string.strFonteConexaoUSB));
                battery_charging = true;

            } else if (mplugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                textFonte.setText(getResources().getString(R.string.strFonteCarregadorWireless));
                battery_charging = true;

            } else {
                textFonte.setText(getResources().getString(R.string.strFonteNaoConectado));
                battery_charging = false;
            }
        }

        // Maps seven health codes to labels. Any other code leaves textVida unchanged.
        private void setbatHealth(int mhealth) {
            if (mhealth == BatteryManager.BATTERY_HEALTH_GOOD) {
                textVida.setText(getResources().getString(R.string.strVidaBoa));

            } else if (mhealth == BatteryManager.BATTERY_HEALTH_COLD) {
                textVida.setText(getResources().getString(R.string.strVidaFria));

            } else if (mhealth == BatteryManager.BATTERY_HEALTH_DEAD) {
                textVida.setText(getResources().getString(R.string.strVidaRuim));

            } else if (mhealth == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
                textVida.setText(getResources().getString(R.string.strVidaVoltagemAlta));

            } else if (mhealth == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                textVida.setText(getResources().getString(R.string.strVidaSuperaquecida));

            } else if (mhealth == BatteryManager.BATTERY_HEALTH_UNKNOWN) {
                textVida.setText(getResources().getString(R.string.strVidaDesconhecida));

            } else if (mhealth == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                textVida.setText(getResources().getString(R.string.strVidaErro));
            }
        }

        // Picks the icon from 5-point bands. Each drawable is named after the band's lower edge: a
        // level of 42 falls in "<= 45" and shows ic_battery_charging_40 or ic_battery_40. Colours
        // are red up to 15, yellow from 16 to 30 and green above. Negative levels fall into the
        // first band. Each branch sets the image before calling setColor, so the tint is applied
        // to the new drawable.
        private void setbatLevel(int level) {

            // The raw EXTRA_LEVEL is shown with a percent sign; EXTRA_SCALE is not read.
            textNivel.setText(getResources().getString(R.string.strNivel)+" "+level+"%");


            // Values above 100 match no branch, so the icon and colours stay as they were.
            if (battery_charging) {
                // Charging icon set, used while setbatPlugged reports a connected source.
                if (level <= 5) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_0);
                    setColor("red");

                } else if (level <= 10) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_5);
                    setColor("red");

                } else if (level <= 15) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_10);
                    setColor("red");

                } else if (level <= 20) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_15);
                    setColor("yellow");

                } else if (level <= 25) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_20);
                    setColor("yellow");

                } else if (level <= 30) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_25);
                    setColor("yellow");

                } else if (level <= 35) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_30);
                    setColor("green");

                } else if (level <= 40) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_35);
                    setColor("green");

                } else if (level <= 45) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_40);
                    setColor("green");

                } else if (level <= 50) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_45);
                    setColor("green");

                } else if (level <= 55) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_50);
                    setColor("green");

                } else if (level <= 60) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_55);
                    setColor("green");

                } else if (level <= 65) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_60);
                    setColor("green");

                } else if (level <= 70) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_65);
                    setColor("green");

                } else if (level <= 75) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_70);
                    setColor("green");

                } else if (level <= 80) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_75);
                    setColor("green");

                } else if (level <= 85) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_80);
                    setColor("green");

                } else if (level <= 90) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_85);
                    setColor("green");

                } else if (level <= 95) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_90);
                    setColor("green");

                } else if (level <= 99) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_95);
                    setColor("green");

                } else if (level == 100) {
                    imageBattery.setImageResource(R.drawable.ic_battery_charging_100);
                    setColor("green");
                }
            } else {
                // Discharging icon set. At 5 or below it shows an alert icon instead of a level
                // icon.
                if (level <= 5) {
                    imageBattery.setImageResource(R.drawable.ic_battery_alert);
                    setColor("red");

                } else if (level <= 10) {
                    imageBattery.setImageResource(R.drawable.ic_battery_5);
                    setColor("red");

                } else if (level <= 15) {
                    imageBattery.setImageResource(R.drawable.ic_battery_10);
                    setColor("red");

                } else if (level <= 20) {
                    imageBattery.setImageResource(R.drawable.ic_battery_15);
                    setColor("yellow");

                } else if (level <= 25) {
                    imageBattery.setImageResource(R.drawable.ic_battery_20);
                    setColor("yellow");

                } else if (level <= 30) {
                    imageBattery.setImageResource(R.drawable.ic_battery_25);
                    setColor("yellow");

                } else if (level <= 35) {
                    imageBattery.setImageResource(R.drawable.ic_battery_30);
                    setColor("green");

                } else if (level <= 40) {
                    imageBattery.setImageResource(R.drawable.ic_battery_35);
                    setColor("green");

                } else if (level <= 45) {
                    imageBattery.setImageResource(R.drawable.ic_battery_40);
                    setColor("green");

                } else if (level <= 50) {
                    imageBattery.setImageResource(R.drawable.ic_battery_45);
                    setColor("green");

                } else if (level <= 55) {
                    imageBattery.setImageResource(R.drawable.ic_battery_50);
                    setColor("green");

                } else if (level <= 60) {
                    imageBattery.setImageResource(R.drawable.ic_battery_55);
                    setColor("green");

                } else if (level <= 65) {
                    imageBattery.setImageResource(R.drawable.ic_battery_60);
                    setColor("green");

                } else if (level <= 70) {
                    imageBattery.setImageResource(R.drawable.ic_battery_65);
                    setColor("green");

                } else if (level <= 75) {
                    imageBattery.setImageResource(R.drawable.ic_battery_70);
                    setColor("green");

                } else if (level <= 80) {
                    imageBattery.setImageResource(R.drawable.ic_battery_75);
                    setColor("green");

                } else if (level <= 85) {
                    imageBattery.setImageResource(R.drawable.ic_battery_80);
                    setColor("green");

                } else if (level <= 90) {
                    imageBattery.setImageResource(R.drawable.ic_battery_85);
                    setColor("green");

                } else if (level <= 95) {
                    imageBattery.setImageResource(R.drawable.ic_battery_90);
                    setColor("green");

                } else if (level <= 99) {
                    imageBattery.setImageResource(R.drawable.ic_battery_95);
                    setColor("green");

                } else if (level == 100) {
                    imageBattery.setImageResource(R.drawable.ic_battery_100);
                    setColor("green");
                }
            }
        }
    };

    /**
     * Takes EXTRA_TEMPERATURE in tenths of a degree Celsius and divides by 10, so 315 becomes
     * 31.5. Since "#.0" has no required integer digit, values under one degree print without a
     * leading zero: 5 gives ".5ºC".
     */
    private void setbatTemperature(int temp) {
        // The "#.0" pattern follows the default locale, so the digits and the decimal mark may be
        // other than "0-9" and ".". That is why ºF and K are worked out from mbatTemp, not the text.
        DecimalFormat decimalFormat = new DecimalFormat("#.0");
        Double mbatTemp=(double)temp/10;
        String bat_temp = decimalFormat.format(mbatTemp);

        // matches() is a whole-string regex match; with a plain letter it behaves like equals. A
        // unit other than C, F or K leaves the label unchanged.
        if(temp_unit.matches("C")){
            textTemperatura.setText(getResources().getString(R.string.strTemperatura)+" "+bat_temp+"ºC");
        }else {
            if(temp_unit.matches("F")){
                // Starts from the Celsius value, which has one decimal as temp is in tenths. For
                // example, 31.5 becomes 88.7.
                double Result = (mbatTemp * 9/5) + 32;
                // new BigDecimal(double) keeps the double's full binary expansion. setScale(1,
                // HALF_DOWN) rounds that back to one decimal, and BigDecimal's own toString, not
                // DecimalFormat, prints the result.
                BigDecimal bd_result = new BigDecimal(Result).setScale(1, RoundingMode.HALF_DOWN);
                textTemperatura.setText(getResources().getString(R.string.strTemperatura)+" "+bd_result+"ºF");

            }else if(temp_unit.matches("K")){
                // Kelvin adds 273.15 in decimal, so the sum is exact. For example, 31.5 gives
                // "304.65 K".
                BigDecimal k_mbatTemp = BigDecimal.valueOf(mbatTemp).add(new BigDecimal("273.15"));
                // The sum keeps two decimals, because its scale is the larger of the two operands'
                // scales.
                textTemperatura.setText(getResources().getString(R.string.strTemperatura)+" "+k_mbatTemp+" K");
            }
        }
    }

    /**
     * In the normal theme, battery_charging takes priority over the colour argument: while a
     * source is connected, the tint, toolbar and system bars are always the accent colour.
     * Otherwise the argument picks green, yellow, red or the accent colour ("normal"). The dark
     * theme ignores both and uses white for the icon with dark primary bars. Each bar step clears
     * FLAG_TRANSLUCENT_STATUS and adds FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, as Android requires
     * before setStatusBarColor takes effect.
     */
    private void setColor(String color) {

        if(app_theme.matches("normal")){
            //Mudar a cor de fundo
            relativeLayoutSuper.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            if (battery_charging) {
                // Tints the drawable currently in imageBattery, so callers must set the image
                // first for the tint to apply to it.
                DrawableCompat.setTint(imageBattery.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                toolbar.setBackgroundColor(ContextCompat.getColor( getApplicationContext(), R.color.colorAccent));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
                    window.setNavigationBarColor(getResources().getColor(R.color.colorAccent));
                }

            } else if (color.matches("green")) {
                DrawableCompat.setTint(imageBattery.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.colorGreen));
                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorGreen));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorGreen));
                    window.setNavigationBarColor(getResources().getColor(R.color.colorGreen));
                }

            } else if (color.matches("yellow")) {
                DrawableCompat.setTint(imageBattery.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.colorYellow));
                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorYellow));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorYellow));
                    window.setNavigationBarColor(getResources().getColor(R.color.colorYellow));
                }

            } else if (color.matches("red")) {
                DrawableCompat.setTint(imageBattery.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.colorRed));
                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorRed));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorRed));
                    window.setNavigationBarColor(getResources().getColor(R.color.colorRed));
                }

            } else if (color.matches("normal")) {
                DrawableCompat.setTint(imageBattery.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(getResources().getColor(R.color.colorAccent));
                    window.setNavigationBarColor(getResources().getColor(R.color.colorAccent));
                }
                //Reset mBatInfoReceiver
                unregisterReceiver(mBatInfoReceiver);
                registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }else if(app_theme.matches("dark")){
            //Mudar a cor de fundo
            relativeLayoutSuper.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            DrawableCompat.setTint(imageBattery.getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            toolbar.setBackgroundColor(ContextCompat.getColor( getApplicationContext(), R.color.colorPrimaryDark));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                window.setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Pairs with the registration in onResume, so no battery updates reach the views while the
     * activity is not in the foreground.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(mBatInfoReceiver);
        super.onPause();
    }

    /**
     * The unit is re-read from preferences on every resume. The sticky broadcast delivered on
     * registration then redraws all readings, with the temperature in the unit just read.
     */
    @Override
    protected void onResume(){
        //Check Temperature Unit
        SharedPreferences prefs = getSharedPreferences("MyPref",MODE_PRIVATE);
        temp_unit = prefs.getString("temp_unit","C");

        boolean notif = prefs.getBoolean("notif", false);

        // The notification service is started only when the notif flag was saved as true. Stopping
        // it is left to the notification dialog.
        if (notif){
            startService(new Intent(this, NotifService.class));
        }

        registerReceiver(mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        super.onResume();
    }

    /**
     * Inflates the menu whose items onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Each handled item returns true after opening its screen or dialog; any other id goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.btnGraph){
            // Opens the system power-usage summary through its intent action.
            startActivity(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY));
            return true;
        } else if (id == R.id.btnTempUnit) {

            // List dialog whose item indices 0, 1 and 2 map to C, F and K in the order of the
            // units array. Each choice commits the unit, updates the field and redraws the
            // temperature at once from the stored raw value.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.strEscolhaUnit));
            String[] units ={"Celsius","Fahrenheit","Kelvin"};

            builder.setItems(units, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    SharedPreferences prefs = getSharedPreferences("MyPref",MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    if(which == 0){
                        editor.putString("temp_unit", "C");
                        // commit() writes the preferences synchronously before the label is
                        // redrawn.
                        editor.commit();
                        temp_unit = "C";
                        setbatTemperature(temperature);
                    }else if(which == 1){
                        editor.putString("temp_unit", "F");
                        editor.commit();
                        temp_unit = "F";
                        setbatTemperature(temperature);
                    }else if(which == 2){
                        editor.putString("temp_unit", "K");
                        editor.commit();
                        temp_unit = "K";
                        setbatTemperature(temperature);
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;

        }else if (id == R.id.btnDarkTheme) {

            // Item 0 is dark and item 1 is normal, matching the order of the theme array. Each
            // choice saves app_theme, updates the field, then recolours the background and bars
            // through setColor and the labels through setTextColor.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.strEscolhaTheme));

            String[] theme ={getResources().getString(R.string.strDarkMode),getResources().getString(R.string.strNormalMode)};

            builder.setItems(theme, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    SharedPreferences prefs = getSharedPreferences("MyPref",MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    if(which == 0){
                        editor.putString("app_theme", "dark");
                        editor.commit();
                        app_theme = "dark";
                        // app_theme is set to "dark" before this call, so setColor takes its dark
                        // branch.
                        setColor("white");
                        setTextColor(app_theme);
                    }else if(which == 1){
                        editor.putString("app_theme", "normal");
                        editor.commit();
                        app_theme = "normal";
                        // "normal" picks the branch in setColor that re-registers the receiver to
                        // restore the level colour.
                        setColor("normal");
                        setTextColor(app_theme);
                    }

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        } else if (id == R.id.btnNotification) {
            // The editor is created before the dialog and captured as final by both button
            // listeners.
            SharedPreferences prefs = getSharedPreferences("MyPref",MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getResources().getString(R.string.strNotification));
            builder.setPositiveButton(getResources().getString(R.string.strHabilitar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    editor.putBoolean("notif",true);
                    editor.commit();
                    // Saves the flag first, so onResume also restarts the service on later visits.
                    startService(new Intent(MainActivity.this, NotifService.class));
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.strDesabilitar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the flag so onResume no longer starts the service.
                    editor.putBoolean("notif",false);
                    editor.commit();
                    try {
                        // Removes the notification with id 975. Any exception is swallowed, so the
                        // service is still stopped after it.
                        NotificationManagerCompat.from(MainActivity.this).cancel(975);
                    } catch (Exception e) { }
                    stopService(new Intent(MainActivity.this, NotifService.class));
                }
            });
            builder.show();
            return true;
        } else if (id == R.id.btnWidget) {
            // Shows only a message. The OK listener does nothing, and the button dismisses the
            // dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage(getResources().getString(R.string.strToqueSegureWidget));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
            return true;

        } else if (id == R.id.btnSobre) {
            // The about dialog has no buttons and is closed by cancelling it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(getResources().getString(R.string.app_name));
            builder.setMessage( getResources().getString(R.string.strSobre1)+": 1.3\n"+
                    getResources().getString(R.string.strSobre2)).show();
            return true;
        }

        // Lets the superclass handle items this method does not know.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Recolours all nine labels: white for "dark", and the default colour of the platform
     * tab_indicator_text colour for "normal". Any other value leaves the colours unchanged. Only
     * the text is changed here; the background and bars are handled by setColor.
     */
    private void setTextColor(String app_theme) {
        if(app_theme.matches("dark")){
            textNivel.setTextColor(getResources().getColor(R.color.colorWhite));
            textMah.setTextColor(getResources().getColor(R.color.colorWhite));
            textTemperatura.setTextColor(getResources().getColor(R.color.colorWhite));
            textVoltagem.setTextColor(getResources().getColor(R.color.colorWhite));
            textStatus.setTextColor(getResources().getColor(R.color.colorWhite));
            textFonte.setTextColor(getResources().getColor(R.color.colorWhite));
            textTecnologia.setTextColor(getResources().getColor(R.color.colorWhite));
            textVida.setTextColor(getResources().getColor(R.color.colorWhite));
            textCorrente.setTextColor(getResources().getColor(R.color.colorWhite));

        } else if(app_theme.matches("normal")){
            textNivel.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            textMah.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            textTemperatura.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            textVoltagem.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            textStatus.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            textFonte.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            textTecnologia.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            textVida.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            textCorrente.setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
        }
    }

}
