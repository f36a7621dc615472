/*
 * Builds an alphabetical list of country names from the ISO country codes, shows it through
 * CountryAdapter and narrows it as the user types in the search field. A tap returns the tapped
 * name in the "country" extra with result code 200 and closes the screen. The click handler
 * indexes the same list the adapter was given, so a row's position must match its entry there.
 */
package com.app.griddatamanager.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.app.griddatamanager.R;
import com.app.griddatamanager.gui.adapter.CountryAdapter;
import com.app.griddatamanager.model.Country;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user search and pick a country; returns result code 200 with the name in "country".
 */
public class CountryActivity extends AppCompatActivity {

    // The adapter filters this list in place, so it always holds the countries on screen.
    private List<Country> countries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        List<String> names = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            // A locale with an empty language and only a country code gives that country's name in
            // the device's default language; for example "FR" gives "France" in English.
            names.add(new Locale("", code).getDisplayCountry());
        }
        // Names are sorted rather than codes, so the order follows what the user reads; "DE" shows
        // as Germany, which code order would put among the D's.
        Collections.sort(names);
        for (String name : names) {
            countries.add(new Country(name));
        }

        final CountryAdapter adapter = new CountryAdapter(this, countries);
        ListView lvCountries = findViewById(R.id.lvCountries);
        lvCountries.setAdapter(adapter);

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke filters the list again; clearing the
                // field passes an empty string.
                adapter.filter(s.toString());
            }
        });

        lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("country", countries.get(position).getName());
                // 200 is not RESULT_OK (-1), so the caller has to test for 200 itself.
                setResult(200, result);
                finish();
            }
        });
    }
}
