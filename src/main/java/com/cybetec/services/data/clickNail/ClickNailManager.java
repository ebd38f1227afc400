package com.cybetec.services.data.clickNail;

import com.cybetec.services.data.BaseDataManager;

// a manager of another flavour of the app; this version has none of its data
public class ClickNailManager extends BaseDataManager
{
}
