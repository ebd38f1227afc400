package com.cybetec.plugin;

// a plugin of another flavour of the app; this version has none of its work
public class GMPlugInAirDoctorLogin extends GMPlugIn
{
}
