/*
 * Collects a name and an email, trims both, and shows a short toast instead of saving while either
 * is blank. When both are given, they are written to the default shared preferences under UserName
 * and UserEmail and the host activity is restarted, so the host must be a MainActivity.
 */
package org.norretro.raspcucco.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.norretro.raspcucco.MainActivity;
import org.norretro.raspcucco.R;

/**
 * Asks for the user's name and email, which the licence check sends. Both are needed: once they
 * are stored the app restarts into its normal start.
 */
public class AccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account, container, false);
        final EditText editName = root.findViewById(R.id.editTextName);
        final EditText editEmail = root.findViewById(R.id.editTextEmail);

        root.findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editName.getText().toString().trim();
                String email = editEmail.getText().toString().trim();
                // Because the text is trimmed first, input made only of spaces counts as empty.
                if (name.equals("") || email.equals("")) {
                    Toast.makeText(getActivity(), R.string.str_account_missing, Toast.LENGTH_SHORT).show();
                    return;
                }
                // apply() writes to disk in the background but updates the in-memory preferences
                // at once, so the restarted activity already reads the new account.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("UserName", name).putString("UserEmail", email).apply();
                ((MainActivity) getActivity()).restart();
            }
        });
        return root;
    }
}
