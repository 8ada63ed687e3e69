package gr.ixbera.qikstart.data.prefs
