package com.cybetec.services.data;

// a manager of another flavour of the app; this version has none of its data
public class CharltonManager extends BaseDataManager
{
}
