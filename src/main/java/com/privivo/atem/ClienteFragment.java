/*
 * Shows the client held in AppSingleton.cliente as a header with its commercial name, name and tax
 * id, plus a three-tab pager for addresses, reports and orders. The fragment relies on being
 * attached to MainActivity, because onAttach keeps that activity as MainActivityInterface.
 * onCreateView then uses it to set the title, hide the search icon and call showMessage, and
 * onDetach drops the reference.
 */
package com.privivo.atem;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ClienteFragment extends Fragment {

    private MainActivityInterface maInterface;
    FragmentPagerAdapter adapterViewPager;
    private AppSingleton app;
    private TextView tvCNOMCOM, tvCNOMCLI, tvCCODCLI;
    private TextView tvCDNICIF;

    public ClienteFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cliente, container, false);
        ViewPager vpPager = view.findViewById(R.id.vpPager);
        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity.
        adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
        vpPager.setAdapter(adapterViewPager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(vpPager);
        // app has to be set before ConfiguraVista, which reads app.cliente for every text.
        app = AppSingleton.getInstance(this.getContext());
        tvCNOMCOM = view.findViewById(R.id.CNOMCOM);
        tvCNOMCLI = view.findViewById(R.id.CNOMCLI);
        tvCCODCLI = view.findViewById(R.id.CCODCLI);
        tvCDNICIF = view.findViewById(R.id.CDNICIF);

        ConfiguraVista(view);
        ConfiguraActivity();
        return view;
    }

    private void ConfiguraVista(View v) {
        tvCNOMCOM.setText(app.cliente.nombreComercial);
        // Potential clients show the fixed label "Cliente potencial" in place of a name.
        tvCNOMCLI.setText((app.cliente.potencial ? "Cliente potencial" : app.cliente.nombre));
        // The code field is cleared here and not filled.
        tvCCODCLI.setText("");
        tvCDNICIF.setText(app.cliente.nif);
    }

    private void ConfiguraActivity() {
        maInterface.setActivityTitle(app.cliente.nombreComercial);
        maInterface.showIconSearch(false);
        maInterface.showMessage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.maInterface = ((MainActivityInterface) context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (this.maInterface != null) {
            this.maInterface = null;
        }
    }

    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the three cases in getItem and getPageTitle; positions outside 0 to 2 return
         * null.
         */
        private static int NUM_ITEMS = 3;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the manager holds no fragment for that
            // position yet, so each page is built once and then reused.
            switch (position) {
                case 0:
                    return DireccionesFragment.newInstance();
                case 1:
                    return InformesFragment.newInstance();
                case 2:
                    return PedidosFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Ficha";
                case 1:
                    return "Informes";
                case 2:
                    return "Pedidos";
                default:
                    return null;
            }
        }
    }
}
