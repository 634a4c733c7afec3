/*
 * Lets the user pick a DNS preset from a spinner or type two custom addresses, then saves the
 * choice through AppSettings and returns RESULT_OK. loadDnsState first copies the stored index and
 * addresses into dnsModel, and selectDnsProvider then fills the two fields. dnsModel holds the
 * custom addresses, while a preset builds a fresh DnsConfig from a string array. The spinner
 * position is the stored type: 0 is custom, 1 to 5 are fixed arrays, and any higher value uses the
 * Comodo array.
 */
package dns.hosts.server.change.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import dns.hosts.server.change.R
import dns.hosts.server.change.core.DnsConfig
import dns.hosts.server.change.core.prefs.AppSettings
import kotlinx.android.synthetic.main.edit_dns.*

class EditDnsActivity : BaseActivity() {

    var dnsModel = DnsConfig()

    // The default of 1 is replaced by the stored index in loadDnsState before it is used.
    var selectedIndex = 1;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_dns)
        loadDnsState()
        selectDnsProvider(selectedIndex)
        // If setSelection fires onItemSelected, the position check below skips a second reload.
        spinner.setSelection(selectedIndex, true);
        spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position != selectedIndex) {
                    selectDnsProvider(position)
                }
            }
        });
       addEditHostButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Only the custom type reads the fields. For a preset, the saved model carries the
                // preset's type with whatever addresses dnsModel already held.
                if (dnsModel.type == 0) {
                    dnsModel.dns1 = dns1.text.toString();
                    dnsModel.dns2 = dns2.text.toString();
                }
                returnResult(dnsModel);
                finish();
            }
        });
    }

    fun returnResult(dns: DnsConfig) {
        setResult(Activity.RESULT_OK, Intent(this, HomeAcitity::class.java))
        AppSettings.saveDns(this, dns);
    }

    fun loadDnsState() {
        val pair = AppSettings.getDns(this)
        selectedIndex = pair.first;
        // The stored list may hold zero, one or more addresses. Only the first two are used, and a
        // missing one keeps its current value.
        if (pair.second.size > 1) {
            dnsModel.dns1 = pair.second[0];
            dnsModel.dns2 = pair.second[1];
        }else if (pair.second.size > 0) {
            dnsModel.dns1 = pair.second[0];
        }

        dnsModel.type = pair.first;
    }

    fun selectDnsProvider(index: Int): DnsConfig {
        selectedIndex = index;
        dnsModel.type = index
        val result: DnsConfig;
        // Example: index 3 reads quad9_dns and shows items 0 and 1 in locked fields. Each array
        // needs at least two entries, or get(1) throws.
        val dns: Array<String>? = when (index) {
            0 -> null
            1 -> resources.getStringArray(R.array.google_dns)
            2 -> resources.getStringArray(R.array.open_dns)
            3 -> resources.getStringArray(R.array.quad9_dns)
            4 -> resources.getStringArray(R.array.quad101_dns)
            5 -> resources.getStringArray(R.array.cloudflare_dns)
            else -> resources.getStringArray(R.array.comodo_secure_dns)
        }
        if (dns == null) {
            // Custom entry: keep the user's own addresses editable
            result = dnsModel;
            result.type = 0;
        }else {
            result = DnsConfig();
            result.dns1 = dns.get(0);
            result.dns2 = dns.get(1);
            result.type = selectedIndex;
        }

        dns1.setText(result.dns1);
        dns2.setText(result.dns2);
        // The fields are editable only for the custom type.
        if (result.type != 0) {
            dns1.setEnabled(false);
            dns2.setEnabled(false);
        }else{
            dns1.setEnabled(true);
            dns2.setEnabled(true);
        }
        return result;
    }

}
