package com.cybetec.services.data.taboola;

import com.cybetec.services.data.BaseDataManager;

// a manager of another flavour of the app; this version has none of its data
public class TaboolaManager extends BaseDataManager
{
}
